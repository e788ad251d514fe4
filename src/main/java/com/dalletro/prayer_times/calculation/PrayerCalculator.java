package com.dalletro.prayer_times.calculation;

import java.time.LocalTime;

/**
 * Set the date, location, time zone and methods, then call calculate(). The getters return null
 * until then.
 */
public class PrayerCalculator {

    // Per method id (0 is never stored): Fajr angle, Isha angle (Umm al-Qura, id 4: minutes after Maghrib), Maghrib angle (degrees).
    // Id 7, the base of Morocco (8) and Tunisia (9), uses the common 18/17 convention of the Muslim World League.
    private static final double[][] METHODS = {
            {18, 17, 0.833}, {18, 18, 0.833}, {15, 15, 0.833}, {18, 17, 0.833}, {18.5, 90, 0.833},
            {19.5, 17.5, 0.833}, {17.7, 14, 4.5}, {18, 17, 0.833}};

    private int year, month, day;
    private double latitude, longitude, timeZone;
    private int calculationMethod, asrMethod;
    private LocalTime fajr, chorouq, dohr, asr, maghrib, isha;

    public static PrayerCalculator getInstance() {
        return new PrayerCalculator();
    }

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setTimeZone(double hours) {
        this.timeZone = hours;
    }

    public void setCalculationMethod(int calculationMethod) {
        this.calculationMethod = calculationMethod;
    }

    // 0 = standard (shadow ratio 1), 1 = Hanafi (shadow ratio 2).
    public void setAsrMethod(int asrMethod) {
        this.asrMethod = asrMethod;
    }

    // Only 0 (no high-latitude adjustment) is ever passed, and that is what calculate() does.
    public void setHighLatitudeMethod(int highLatitudeMethod) {
    }

    public void calculate() {
        // calculationMethod is used directly as the row index of METHODS, so it must be 0 to 7.
        double[] method = METHODS[calculationMethod];
        // Maghrib is kept in hours because Umm al-Qura Isha adds minutes to it. For example, 18.5
        // h + 90/60 = 20.0 h, which gives 20:00.
        double maghribHours = sunTime(-method[2], 18, false);
        fajr = toTime(sunTime(-method[0], 5, true));
        chorouq = toTime(sunTime(-0.833, 6, true));
        // The second pass re-evaluates the equation of time at the first noon estimate instead of
        // at 12:00.
        dohr = toTime(noon(noon(12)));
        // A NaN altitude tells sunTime() to use the Asr shadow angle.
        asr = toTime(sunTime(Double.NaN, 15, false));
        maghrib = toTime(maghribHours);
        isha = toTime(calculationMethod == 4 ? maghribHours + method[1] / 60 : sunTime(-method[1], 20, false));
    }

    // Sun declination (degrees) and equation of time (hours) at the given local time of the date.
    private double[] sun(double localHours) {
        // January and February count as months 13 and 14 of the previous year. For example,
        // 2000-01-01 gives y=1999, m=13, a=19 and julianDay 2451544.5 (0h UT).
        int y = month > 2 ? year : year - 1;
        int m = month > 2 ? month : month + 12;
        int a = y / 100;
        double julianDay = Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + day + 2 - a + a / 4 - 1524.5;
        // Days since 2000-01-01 12:00 UT (2451545.0). localHours - timeZone turns local time into
        // UT.
        double d = julianDay - 2451545.0 + (localHours - timeZone) / 24;
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        double rightAscension = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15;
        double equationOfTime = q / 15 - rightAscension;
        // q grows without bound, so this wraps the difference into about -12 to +12 hours.
        equationOfTime -= 24 * Math.round(equationOfTime / 24);
        return new double[]{Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(l))), equationOfTime};
    }

    // Local time of solar noon near the given local time.
    private double noon(double localHours) {
        // For example, longitude 15, time zone 1 and an equation of time of 0 give 12 + 1 - 1 - 0
        // = 12.0, i.e. 12:00.
        return 12 + timeZone - longitude / 15 - sun(localHours)[1];
    }

    // Local time at which the sun stands at the given altitude (NaN = the Asr shadow), before or after noon.
    private double sunTime(double altitude, double guess, boolean beforeNoon) {
        double time = guess;
        // Each pass recomputes the declination at the latest estimate; three passes refine the
        // guess.
        for (int i = 0; i < 3; i++) {
            double declination = sun(time)[0];
            double angle = Double.isNaN(altitude)
                    ? Math.toDegrees(Math.atan(1 / (asrMethod + 1 + Math.tan(Math.toRadians(Math.abs(latitude - declination))))))
                    : altitude;
            double lat = Math.toRadians(latitude);
            double dec = Math.toRadians(declination);
            // If the sun never reaches the angle, as at high latitudes, the acos argument leaves
            // [-1, 1] and the result is NaN.
            double hourAngle = Math.toDegrees(Math.acos((Math.sin(Math.toRadians(angle)) - Math.sin(lat) * Math.sin(dec))
                    / (Math.cos(lat) * Math.cos(dec)))) / 15;
            time = noon(time) + (beforeNoon ? -hourAngle : hourAngle);
        }
        return time;
    }

    private static LocalTime toTime(double hours) {
        // Rounded to whole minutes. plusMinutes wraps past midnight, so 24.5 h gives 00:30, and
        // NaN (rounded to 0) gives 00:00.
        return LocalTime.MIDNIGHT.plusMinutes(Math.round(hours * 60));
    }

    public LocalTime getFajr() {
        return fajr;
    }

    public LocalTime getChorouq() {
        return chorouq;
    }

    public LocalTime getDohr() {
        return dohr;
    }

    public LocalTime getAsr() {
        return asr;
    }

    public LocalTime getMaghrib() {
        return maghrib;
    }

    public LocalTime getIsha() {
        return isha;
    }
}
