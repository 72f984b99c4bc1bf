/*
 * Application class built on MultiDexApplication, so the app can load classes from more than one
 * dex file; onCreate only calls through.
 */
package com.prireren.mathpixandroid;

import android.support.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {

    public static String TAG = MyApplication.class.getSimpleName();


    @Override
    public void onCreate() {
        super.onCreate();

    }

}
