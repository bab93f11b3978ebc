package com.jallador.m2active.client.android.ui;

/**A simple class used to throttle clicks: reports whether
 * the last marked trigger happened less than 500 ms ago.
 */
public class ClickThrottle {
    /**
     * Shared by the whole process, so one mark throttles clicks everywhere.
     */
    private static long lastActionTime = 0;

    public static boolean wasRecentlyTriggered()
    {
        // Returns true when the last mark was less than 500 ms ago; with no mark yet, it returns
        // false.
        return (System.currentTimeMillis() - lastActionTime < 500)  ? true : false;
    }

    public static void markTriggered()
    {
        lastActionTime = System.currentTimeMillis();
    }

 }
