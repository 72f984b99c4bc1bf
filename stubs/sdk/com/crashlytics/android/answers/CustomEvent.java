// Stand-in for the Answers kit's custom event, which no registry serves: it holds the event name.
package com.crashlytics.android.answers;

/**
 * Has no putCustomAttribute, unlike the Answers kit's event.
 */
public class CustomEvent {

    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}
