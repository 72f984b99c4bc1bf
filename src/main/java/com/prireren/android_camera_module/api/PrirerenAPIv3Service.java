/*
 * Declares one call: a JSON POST of a SingleProcessRequest body to the latex path, returning the
 * raw ResponseBody.
 */
package com.prireren.android_camera_module.api;

import com.prireren.android_camera_module.api.request.SingleProcessRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Retrofit service for the v3 API.
 */
public interface PrirerenAPIv3Service {
    @Headers({"Content-Type: application/json"})
    @POST("latex") Call<ResponseBody> processSingleImage(@Body SingleProcessRequest mpxRequest);
}
