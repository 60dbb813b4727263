/*
 * Stand-in for the legacy AdMob SDK's AdRequest (not served by any registry).
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
    public enum ErrorCode { NO_FILL }

    private final Set<String> mTestDevices = new HashSet<String>();

    public void addTestDevice(String device) {
        mTestDevices.add(device);
    }
}
