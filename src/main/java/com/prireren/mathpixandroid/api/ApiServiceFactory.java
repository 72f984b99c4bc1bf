package com.prireren.mathpixandroid.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prireren.android_camera_module.credentials.ApiKeyManager;
import com.prireren.android_camera_module.info.BuildConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/* Creates instance of the Retrofit API communication object */
public class ApiServiceFactory {

    /**
     * These builders are static and shared by every createService call; each call starts the
     * client builder with no interceptors, so nothing one call adds carries into later calls.
     */
    private static Gson gson = new GsonBuilder().create();

    private static OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
    /**
     * Retrofit requires the base URL to end with a slash; relative paths in service interfaces
     * resolve against v3/. The system property "api.base.url" points it at another server.
     */
    private static Retrofit.Builder retrofitBuilder = new Retrofit.Builder().baseUrl(System.getProperty("api.base.url", "https://api.service.example/v3/"))
            .addConverterFactory(GsonConverterFactory.create(gson));

    public static <S> S createService(Class<S> serviceClass, final ApiKeyManager apiKeyManager) {

        httpClientBuilder.interceptors().clear();

        // In debug builds the full request and response bodies are logged, headers included.
        if (BuildConfig.DEBUG) {

            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            httpClientBuilder.addInterceptor(loggingInterceptor);
        }
        // pass api credentials into service
        if (apiKeyManager.getEndpoint() != null && apiKeyManager.getEndpointPath() != null) {

            // This interceptor is added only when both endpoint values are non-null; otherwise
            // requests go out unchanged.
            httpClientBuilder.addInterceptor(new Interceptor() {

                @Override
                public Response intercept(Chain chain) throws IOException {

                    // The credentials are read again on every request, not once when the client is
                    // built.
                    Request original = chain.request();

                    // The app id is paired with the endpoint, and the app key with the endpoint
                    // path.
                    Request.Builder requestBuilder = original.newBuilder().addHeader(apiKeyManager.getAppId(), apiKeyManager.getEndpoint())
                                                   .addHeader(apiKeyManager.getAppKey(), apiKeyManager.getEndpointPath());

                    Request request = requestBuilder.build();
                    return chain.proceed(request);

                }
            });
        }

        OkHttpClient client = httpClientBuilder.connectTimeout(120, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

        Retrofit retrofit = retrofitBuilder.client(client).build();

        return retrofit.create(serviceClass);
    }
}
