/*
 * Reads this install's id from the private preferences file user_identity, creating and saving a
 * random UUID string the first time. It wraps the id in an object that prints as the id itself.
 */
package com.prireren.android_camera_module.info;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random id per install, kept in SharedPreferences.
 */
public class UserIdentity {

    private final String id;

    private UserIdentity(String id) {
        this.id = id;
    }

    public static UserIdentity get(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user_identity", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() writes to disk in the background, but later reads in this process already
            // see the new value.
            preferences.edit().putString("id", id).apply();
        }
        return new UserIdentity(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
