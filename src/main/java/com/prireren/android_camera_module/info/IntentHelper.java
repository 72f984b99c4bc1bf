/*
 * Hands the user over to other apps: a mail composer whose subject is this app's label, or this
 * app's page in the store. Neither intent is checked for a handler first, so with no app able to
 * take it, startActivity throws ActivityNotFoundException.
 */
package com.prireren.android_camera_module.info;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentHelper {

    /**
     * Opens the user's e-mail app with a new message.
     */
    public static void openContactUs(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getApplicationInfo().loadLabel(context.getPackageManager()));
        context.startActivity(intent);
    }

    /**
     * Opens this app's page in the store.
     */
    public static void openRateUs(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
    }
}
