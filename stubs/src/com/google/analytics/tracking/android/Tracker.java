/*
 * Stand-in for Google Analytics v3's Tracker (not served by any registry). It keeps the fields set
 * with set() and logs every hit under the tag "Analytics" instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mFields = new HashMap<String, String>();

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(mFields);
        all.putAll(hit);
        Log.i("Analytics", all.toString());
    }
}
