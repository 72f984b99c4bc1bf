package com.prireren.android_camera_module.api;

import com.google.gson.f;
import com.google.gson.g;
import com.prireren.android_camera_module.auth.ApiKeyManager;
import com.prireren.android_camera_module.info.BuildConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ab;
import okhttp3.t;
import okhttp3.w;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Service generator, factory to instantiate parametrized dynamic proxy
 */
public class ServiceGenerator {

    // API v3 stuff
    static final String API_BASE_URL_V3 = "https://api.ocr-service.example/v3/";

    /**
     * One Gson instance is shared by every service this class creates.
     */
    private static f gson = new g().a();

    private static Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl(API_BASE_URL_V3)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson));

    /**
     * Static and shared by all calls. Interceptors added in createService stay on it for later
     * calls.
     */
    private static w.a httpClient = new w.a();

    /**
     * Create parametrized dynamic proxy for specified service
     *
     * @param serviceClass service interface to implement
     * @param apiKeyManager source of the authentication headers
     * @param <S> Generic
     * @return A S that will execute backends http calls with the provided keys
     */
    public static <S> S createService(Class<S> serviceClass, final ApiKeyManager apiKeyManager) {

        // Full body logging is added only in debug builds.
        if (BuildConfig.DEBUG) {
            okhttp3.a.a.a_2 level = okhttp3.a.a.a_2.BODY;

            // define an interceptor for debugging
            okhttp3.a.a logging = new okhttp3.a.a();
            logging.a(level);
            httpClient.a(logging);
        }

        // The authentication headers are added only when both id and key are non-null. Otherwise
        // requests go out without them.
        if (apiKeyManager.getAppId() != null && apiKeyManager.getAppKey()!= null) {
            httpClient.a(new t() {
                @Override
                public ab intercept(t.a chain) throws IOException {
                    // Rebuilds every outgoing request with both headers, reading their values from
                    // apiKeyManager at request time.
                    return chain.a(chain.a().e()
                            .a(apiKeyManager.getAppIdHeaderName(), apiKeyManager.getAppId())
                            .a(apiKeyManager.getAppKeyHeaderName(), apiKeyManager.getAppKey())
                            .a());
                }
            });
        }

        // Timeouts are 120 and 60 seconds.
        w client = httpClient.a(120, TimeUnit.SECONDS)
                .b(60, TimeUnit.SECONDS)
                .a();
        // The shared builder gets the newly built client on every call.
        Retrofit retrofit = builder.client(client).build();
        return retrofit.create(serviceClass);
    }
}
