/*
 * Empty AppCompatActivity subclass that the fragment activities extend.
 */
package com.prireren.mathpixandroid.ui.activity;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
