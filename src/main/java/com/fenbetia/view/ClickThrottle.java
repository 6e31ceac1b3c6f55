/*
 * Allows a click only when 1000 ms or more have passed since the last allowed click, a single
 * timestamp shared by all callers.
 */
package com.fenbetia.view;

public class ClickThrottle {
    private static long lastClickTime;

    public static boolean isClickAllowed() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
