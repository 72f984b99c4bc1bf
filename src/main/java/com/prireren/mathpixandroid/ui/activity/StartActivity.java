/*
 * Opens SplashActivity and finishes at once, so this activity leaves the back stack and back from
 * the splash does not return here.
 */
package com.prireren.mathpixandroid.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/* Starts app activity */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
