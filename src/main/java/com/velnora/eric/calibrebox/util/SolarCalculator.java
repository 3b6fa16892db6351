package com.velnora.eric.calibrebox.util;

/**
 * Sun times for a place and day, from the standard sunrise equation (solar mean anomaly, ecliptic
 * longitude, declination and solar transit, in Julian days since J2000).
 */
public final class SolarCalculator {

    private static final double RAD = Math.PI / 180;
    private static final double DAY_MS = 86400000d;
    private static final double J1970 = 2440588;
    private static final double J2000 = 2451545;
    private static final double J0 = 0.0009;
    /** Obliquity of the earth. */
    private static final double E = RAD * 23.4397;

    /**
     * The sun's path on the day of the given time at latitude and longitude (degrees, east
     * positive).
     */
    public static SolarTimes computeTimes(long millis, double latitude, double longitude) {
        SolarTimes times = new SolarTimes();
        times.lw = RAD * -longitude;
        times.phi = RAD * latitude;
        double d = millis / DAY_MS - 0.5 + J1970 - J2000;
        times.n = Math.round(d - J0 - times.lw / (2 * Math.PI));
        double ds = J0 + times.lw / (2 * Math.PI) + times.n;
        times.m = RAD * (357.5291 + 0.98560028 * ds);
        double c = RAD * (1.9148 * Math.sin(times.m) + 0.02 * Math.sin(2 * times.m) + 0.0003 * Math.sin(3 * times.m));
        times.l = times.m + c + RAD * 102.9372 + Math.PI;
        times.dec = Math.asin(Math.sin(E) * Math.sin(times.l));
        times.noon = transit(ds, times.m, times.l);
        return times;
    }

    /**
     * When the sun passes angle degrees below the horizon: dayStart in the morning, dayEnd in the
     * evening. Where it never gets there that day, the times fall on midnight or noon.
     */
    public static SunCalcResult computeSunCalc(SolarTimes times, int angle) {
        double h = RAD * -angle;
        double cosW = (Math.sin(h) - Math.sin(times.phi) * Math.sin(times.dec))
                / (Math.cos(times.phi) * Math.cos(times.dec));
        double w = Math.acos(Math.max(-1, Math.min(1, cosW)));
        double set = transit(J0 + (w + times.lw) / (2 * Math.PI) + times.n, times.m, times.l);
        double rise = times.noon - (set - times.noon);
        SunCalcResult result = new SunCalcResult();
        result.dayStart = toMillis(rise);
        result.dayEnd = toMillis(set);
        return result;
    }

    private static double transit(double ds, double m, double l) {
        return J2000 + ds + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * l);
    }

    private static long toMillis(double julian) {
        return Math.round((julian + 0.5 - J1970) * DAY_MS);
    }

    public static final class SolarTimes {
        double lw;
        double phi;
        double n;
        double m;
        double l;
        double dec;
        double noon;
    }

    public static final class SunCalcResult {
        public long dayStart;
        public long dayEnd;
    }
}
