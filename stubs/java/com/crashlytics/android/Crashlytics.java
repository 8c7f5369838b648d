package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Crashlytics crash reporter, which no package registry serves: it keeps what it
 * is given and writes it to android's Log under the tag "Crashlytics".
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Crashlytics INSTANCE = new Crashlytics();

    private String userIdentifier;
    private String userName;
    private String userEmail;
    private final Map<String, String> keys = new HashMap<>();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * A forced crash, as the real reporter's.
     */
    public void crash() {
        Log.e(TAG, "crash()");
        throw new RuntimeException("Forced crash");
    }

    public void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(TAG, "user identifier: " + identifier);
    }

    public void setUserName(String name) {
        userName = name;
        Log.i(TAG, "user name: " + name);
    }

    public void setUserEmail(String email) {
        userEmail = email;
        Log.i(TAG, "user email: " + email);
    }

    public void log(String message) {
        Log.i(TAG, "log: " + message);
    }

    public void log(int priority, String tag, String message) {
        Log.println(priority, TAG, "log " + tag + ": " + message);
    }

    public void setString(String key, String value) {
        keys.put(key, value);
        Log.i(TAG, "key " + key + " = " + value);
    }
}
