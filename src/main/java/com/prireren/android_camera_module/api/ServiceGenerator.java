package com.prireren.android_camera_module.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prireren.android_camera_module.credentials.ApiKeyManager;
import com.prireren.android_camera_module.info.BuildConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Service generator, factory to instantiate parametrized dynamic proxy
 */
public class ServiceGenerator {

    // API v3 stuff; the system property "api.base.url" points it at another server
    static final String API_BASE_URL_V3 = System.getProperty("api.base.url", "https://api.ocr-service.example/v3/");

    /**
     * One Gson instance is shared by every service this class creates.
     */
    private static Gson gson = new GsonBuilder().create();

    private static Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl(API_BASE_URL_V3)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson));

    /**
     * Static and shared by all calls. Each createService call starts it with no interceptors, so
     * a client gets only its own logging and credentials.
     */
    private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    /**
     * Create parametrized dynamic proxy for specified service
     *
     * @param serviceClass service interface to implement
     * @param apiKeyManager source of the authentication headers
     * @param <S> Generic
     * @return A S that will execute backends http calls with the provided keys
     */
    public static <S> S createService(Class<S> serviceClass, final ApiKeyManager apiKeyManager) {

        httpClient.interceptors().clear();

        // Full body logging is added only in debug builds.
        if (BuildConfig.DEBUG) {
            HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;

            // define an interceptor for debugging
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(level);
            httpClient.addInterceptor(logging);
        }

        // The authentication headers are added only when both id and key are non-null. Otherwise
        // requests go out without them.
        if (apiKeyManager.getAppId() != null && apiKeyManager.getAppKey()!= null) {
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    // Rebuilds every outgoing request with both headers, reading their values from
                    // apiKeyManager at request time.
                    return chain.proceed(chain.request().newBuilder()
                            .addHeader(apiKeyManager.getAppId(), apiKeyManager.getEndpoint())
                            .addHeader(apiKeyManager.getAppKey(), apiKeyManager.getEndpointPath())
                            .build());
                }
            });
        }

        // Timeouts are 120 and 60 seconds.
        OkHttpClient client = httpClient.connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        // The shared builder gets the newly built client on every call.
        Retrofit retrofit = builder.client(client).build();
        return retrofit.create(serviceClass);
    }
}
