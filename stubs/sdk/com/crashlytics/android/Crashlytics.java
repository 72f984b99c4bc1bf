// Stand-in for the Crashlytics kit of the Fabric SDK, which no registry serves: it reports nothing.
package com.crashlytics.android;

/**
 * Empty here, so the kit's static calls such as logException are absent.
 */
public class Crashlytics {
}
