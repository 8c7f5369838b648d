package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Answers event reporter, which no package registry serves: it keeps the custom
 * events it is given and writes each to android's Log under the tag "Answers".
 */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    private final List<CustomEvent> events = new ArrayList<>();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        events.add(event);
        Log.i("Answers", event.toString());
    }
}
