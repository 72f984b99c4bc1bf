// Stand-in for the Fabric SDK (crash reporting and analytics), which no registry serves: starting
// it does nothing, and nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        // A new object on every call, where Fabric keeps one instance.
        return new Fabric();
    }
}
