// Stand-in for com.crashlytics.android.answers.CustomEvent (analytics; not served by a registry).
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }
}
