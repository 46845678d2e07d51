package com.xis.android;

import android.app.Activity;

/**
 * Stand-in for the game engine's AppContext: holds the activity that the host hands over.
 */
public class AppContext {
    private static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
