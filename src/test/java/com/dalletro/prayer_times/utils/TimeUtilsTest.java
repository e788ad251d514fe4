package com.dalletro.prayer_times.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void durationSplitsIntoMinutesAndSeconds() {
        // 90 s minus 30 s played shows 01:00; 125.9 s shows 02:05
        assertEquals(1, TimeUtils.getMinutes(90000 - 30000));
        assertEquals(0, TimeUtils.getSeconds(90000 - 30000));
        assertEquals(2, TimeUtils.getMinutes(125900));
        assertEquals(5, TimeUtils.getSeconds(125900));
    }
}
