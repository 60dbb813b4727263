/*
 * Stand-in for Google Analytics v3's EasyTracker (not served by any registry): one Tracker for the
 * app, whose activity starts and stops are logged as hits.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker sInstance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null)
            sInstance = new EasyTracker();
        return sInstance;
    }

    public void activityStart(Activity activity) {
        set("&cd", activity.getClass().getName());
        send(MapBuilder.createAppView().build());
    }

    public void activityStop(Activity activity) {
        send(MapBuilder.createEvent("Activity", "Stop", activity.getClass().getName(), null).build());
    }
}
