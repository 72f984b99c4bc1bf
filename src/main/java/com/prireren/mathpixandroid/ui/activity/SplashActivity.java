/*
 * An entry activity with no layout of its own, whose only job is to pass control on to
 * MainActivity.
 */
package com.prireren.mathpixandroid.ui.activity;

import android.content.Intent;
import android.os.Bundle;

/* Starts the main screen and finishes, so going back from it does not return here */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
