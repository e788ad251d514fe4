package com.dalletro.prayer_times.utils;

/**
 * Splits a duration in milliseconds into the minutes and seconds of a "mm:ss" display.
 */
public class TimeUtils {

    public static long getMinutes(long milliseconds) {
        // Total minutes, not wrapped at 60: 3,725,000 ms gives 62.
        return milliseconds / 60000;
    }

    public static long getSeconds(long milliseconds) {
        // 3,725,000 ms is 3725 s, and 3725 mod 60 gives 5.
        return milliseconds / 1000 % 60;
    }
}
