/*
 * Checks the prayer-time calculator against known timetables: each test sets a date, coordinates,
 * UTC offset and method on the shared calculator, runs calculate, and requires all six times to
 * match within two minutes.
 */
package com.dalletro.prayer_times.calculation;

import static org.junit.Assert.assertTrue;

import java.time.LocalTime;

import org.junit.Test;

public class PrayerCalculatorTest {

    // Expected: Fajr, Chorouq (sunrise), Dohr, Asr, Maghrib (sunset), Isha, each within two minutes.
    private static void check(int year, int month, int day, double lat, double lon, double zone, int method, String... expected) {
        PrayerCalculator pc = PrayerCalculator.getInstance();
        pc.setDate(year, month, day);
        pc.setLocation(lat, lon);
        pc.setTimeZone(zone);
        pc.setCalculationMethod(method);
        pc.setAsrMethod(0);
        pc.calculate();
        LocalTime[] actual = {pc.getFajr(), pc.getChorouq(), pc.getDohr(), pc.getAsr(), pc.getMaghrib(), pc.getIsha()};
        for (int i = 0; i < 6; i++) {
            // Integer division truncates: times 179 seconds apart count as 2 minutes and pass,
            // while 180 seconds gives 3 and fails.
            int minutes = Math.abs(actual[i].toSecondOfDay() - LocalTime.parse(expected[i]).toSecondOfDay()) / 60;
            assertTrue("prayer " + i + ": " + actual[i] + " vs " + expected[i], minutes <= 2);
        }
    }

    @Test
    public void makkahUmmAlQura() {
        check(2024, 3, 20, 21.4225, 39.8262, 3, 4, "05:08", "06:25", "12:28", "15:53", "18:32", "20:02");
    }

    @Test
    public void delhiKarachiHalfHourZone() {
        // An offset of 5.5 hours exercises a fractional time zone.
        check(2024, 1, 15, 28.6139, 77.2090, 5.5, 1, "05:52", "07:15", "12:30", "15:26", "17:46", "19:09");
    }
}
