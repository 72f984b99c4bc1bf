/*
 * Four getters with no arguments; implementing classes decide where each returned string comes
 * from.
 */
package com.prireren.android_camera_module.credentials;

/**
 * Source of the API credentials: two header names (app id, app key) and their values (endpoint,
 * endpoint path).
 */
public interface ApiKeyManager {
    String getAppId();

    String getAppKey();

    String getEndpoint();

    String getEndpointPath();
}
