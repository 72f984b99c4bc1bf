/*
 * Sets up crash reporting and the activity_main layout on create, and lets subclasses swap
 * fragments into a layout container. Every swap goes onto the back stack, so the back button
 * undoes it.
 */
package com.prireren.mathpixandroid.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.prireren.mathpixandroid.R;

import io.fabric.sdk.android.Fabric;

public class BaseFragmentActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Fabric is started before the layout is inflated, so its reporting is active while views
        // and fragments are built.
        Fabric.with(this, new Crashlytics(), new Answers());
        setContentView(R.layout.activity_main);

    }

    protected void replaceFragment(Fragment fragment, int layoutId) {

        try {

            FragmentManager manager = getSupportFragmentManager();
            Fragment currentFragment = getFragmentById(layoutId);

            // Does nothing if the container already shows this fragment, so repeated calls do not
            // push duplicates onto the back stack.
            if (currentFragment != fragment) {

                // addToBackStack(null) records the swap without a name, so a back press pops it
                // and restores the earlier fragment.
                manager.beginTransaction().replace(layoutId, fragment).addToBackStack(null)
                       .commit();
            }

        } catch(Exception e) {

            // Any exception thrown while committing is printed and dropped, and the fragment is
            // not shown.
            e.printStackTrace();
        }
    }
    /**
     * Returns the fragment now in the container with this ID, or null when it is empty.
     */
    private Fragment getFragmentById(int id) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        return fragmentManager.findFragmentById(id);
    }
}
