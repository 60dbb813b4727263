/*
 * Stand-in for Google Analytics v3's MapBuilder (not served by any registry): builds the hit's
 * fields under the protocol's parameter names.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mMap = new HashMap<String, String>();

    /**
     * A null value is left out of the hit in this stub, whereas Google Analytics v3's MapBuilder
     * stores the field with a null value.
     */
    private MapBuilder put(String key, Object value) {
        if (value != null)
            mMap.put(key, String.valueOf(value));
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().put("&t", "event").put("&ec", category).put("&ea", action).put("&el", label).put("&ev", value);
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().put("&t", "appview");
    }

    public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
        return new MapBuilder().put("&t", "timing").put("&utc", category).put("&utt", intervalInMilliseconds).put("&utv", name).put("&utl", label);
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
