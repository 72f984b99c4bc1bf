/*
 * Adds nothing to BaseFragmentActivity; onCreate only delegates, so it shows the activity_main
 * layout.
 */
package com.prireren.mathpixandroid.ui.activity;

import android.os.Bundle;

public class PrireRenSinglePanelActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
}
