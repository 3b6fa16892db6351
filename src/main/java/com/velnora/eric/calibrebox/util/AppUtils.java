/*
 * Static helpers for human-readable byte sizes, raw resource text, the device's last known
 * position, day/night switch times, placeholder covers by width and analytics logging.
 * updateDayNightTimes sets the shared AppSettings.dayStart, nightStart and isDayTime from the
 * position and SolarCalculator. advanceDayNightTimes later rolls those same fields forward without
 * a location, so it relies on them having been set first.
 */
package com.velnora.eric.calibrebox.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.format.DateUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.velnora.eric.calibrebox.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public final class AppUtils {

    /**
     * Uses 1000-based units: exp picks the prefix, so 1536 gives exp 1, 'k' and "1.5 kB".
     * Locale.ROOT keeps a dot as the decimal separator, and anything under 1000 (negatives too)
     * prints as plain bytes.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1000) {
            return Long.toString(bytes) + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(1000));
        char pre = ("kMGTPE").charAt(exp - 1);
        return String.format(Locale.ROOT, "%.1f %sB", bytes / Math.pow(1000, exp), pre);
    }

    /**
     * Every line ends in '\n', a final one included. An empty resource gives "", a read error
     * gives null, and the reader is closed either way.
     */
    public static String readRawResource(Context context, int id) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(id)));
        String line;
        StringBuilder builder = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        return builder.toString();
    }

    /**
     * On success it writes latitude to position[0] and longitude to position[1], so position needs
     * two slots. Below Android M, or with no fix from any enabled provider, it returns false and
     * leaves position untouched.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean getLastLocation(Context context, double[] position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location loc = null;
            List<String> providers = locationManager.getProviders(true);
            // Providers are tried from the end of the list and the first non-null fix wins; a
            // SecurityException just skips that provider.
            for (int i = providers.size() - 1; i >= 0; i--) {
                try {
                    loc = locationManager.getLastKnownLocation(providers.get(i));
                } catch (SecurityException e) {
                    // Ignore
                }
                if (loc != null) {
                    position[0] = loc.getLatitude();
                    position[1] = loc.getLongitude();
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Does nothing unless auto day/night is on and a position is found. The "settings" offsets
     * (defaults 4 and 8) go to SolarCalculator; dayStart comes from one result and nightStart from
     * the other's dayEnd.
     */
    public static void updateDayNightTimes(Context context) {
        if (AppSettings.dayNightAuto) {
            double[] position = new double[2];
            if (getLastLocation(context, position)) {
                long now = System.currentTimeMillis();
                final SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                SolarCalculator.SolarTimes solarTimes = SolarCalculator.computeTimes(now, position[0], position[1]);
                AppSettings.dayStart = SolarCalculator.computeSunCalc(solarTimes, prefs.getInt("dayNightAutoDay", 4)).dayStart;
                AppSettings.nightStart = SolarCalculator.computeSunCalc(solarTimes, prefs.getInt("dayNightAutoNight", 8)).dayEnd;

                // Steps dayStart back by whole days until it is not after nightStart, so their gap
                // is under one day.
                while (AppSettings.dayStart > AppSettings.nightStart) {
                    AppSettings.dayStart -= DateUtils.DAY_IN_MILLIS;
                }
                // These loops move both times together by whole days: forward while both are at or
                // before now, then back while both are after it.
                while (AppSettings.dayStart <= now && AppSettings.nightStart <= now) {
                    AppSettings.dayStart += DateUtils.DAY_IN_MILLIS;
                    AppSettings.nightStart += DateUtils.DAY_IN_MILLIS;
                }
                while (AppSettings.dayStart > now && AppSettings.nightStart > now) {
                    AppSettings.dayStart -= DateUtils.DAY_IN_MILLIS;
                    AppSettings.nightStart -= DateUtils.DAY_IN_MILLIS;
                }

                // The earlier time sets isDayTime and is pushed a day ahead. At 12:00 with
                // dayStart 06:00 and nightStart 20:00 today, no loop moves them, so isDayTime
                // becomes true and dayStart becomes 06:00 tomorrow.
                if (AppSettings.dayStart <= AppSettings.nightStart) {
                    AppSettings.isDayTime = true;
                    AppSettings.dayStart += DateUtils.DAY_IN_MILLIS;
                }
                else {
                    AppSettings.isDayTime = false;
                    AppSettings.nightStart += DateUtils.DAY_IN_MILLIS;
                }
            }
        }
    }

    /**
     * Does nothing while both times are ahead. Otherwise both step forward by days until one is at
     * or after now, and the earlier one then sets isDayTime and moves a day on. With dayStart
     * 06:00 tomorrow, nightStart 20:00 today and now 21:00, no step runs, isDayTime becomes false
     * and nightStart becomes 20:00 tomorrow.
     */
    public static void advanceDayNightTimes() {
        long now = System.currentTimeMillis();

        if (AppSettings.dayStart < now || AppSettings.nightStart < now) {
            while (AppSettings.dayStart < now && AppSettings.nightStart < now) {
                AppSettings.dayStart += DateUtils.DAY_IN_MILLIS;
                AppSettings.nightStart += DateUtils.DAY_IN_MILLIS;
            }
            if (AppSettings.dayStart <= AppSettings.nightStart) {
                AppSettings.isDayTime = true;
                AppSettings.dayStart += DateUtils.DAY_IN_MILLIS;
            }
            else {
                AppSettings.isDayTime = false;
                AppSettings.nightStart += DateUtils.DAY_IN_MILLIS;
            }
        }
    }

    /**
     * Buckets by (width + 20) / 100: 130 gives bucket 1 and, being at least 120, the 150 cover,
     * while 180 gives bucket 2 and the 200 cover. Bucket 12 and up, and any unlisted value, give
     * the 1500 cover.
     */
    public static int getPlaceholderCover(int width) {
        switch ((width + 20) / 100) {
            case 1:
                if (width < 120) {
                    return R.mipmap.placeholder_cover_100;
                }
                else {
                    return R.mipmap.placeholder_cover_150;
                }
            case 2:
                return R.mipmap.placeholder_cover_200;
            case 3:
                return R.mipmap.placeholder_cover_300;
            case 4:
            case 5:
                return R.mipmap.placeholder_cover_500;
            case 6:
            case 7:
            case 8:
                return R.mipmap.placeholder_cover_750;
            case 9:
            case 10:
            case 11:
                return R.mipmap.placeholder_cover_1000;
            case 12:
            case 13:
            case 14:
            case 15:
            default:
                return R.mipmap.placeholder_cover_1500;
        }
    }

    /**
     * Each log method checks AppSettings.analyticsEnabled on every call, so nothing is sent while
     * it is off; this one tags the view as a dialog.
     */
    public static void logDialogView(final String name) {
        if (AppSettings.analyticsEnabled) {
            Answers.getInstance().logContentView(new ContentViewEvent().putContentName(name).putContentType("Dialog"));
        }
    }

    public static void logActivityView(final String name) {
        if (AppSettings.analyticsEnabled) {
            Answers.getInstance().logContentView(new ContentViewEvent().putContentName(name).putContentType("Activity"));
        }
    }

    public static void logCustomEvent(CustomEvent event) {
        if (AppSettings.analyticsEnabled) {
            Answers.getInstance().logCustom(event);
        }
    }

    public static void logLoginEvent(LoginEvent event) {
        if (AppSettings.analyticsEnabled) {
            Answers.getInstance().logLogin(event);
        }
    }

    public static void logSignUpEvent(SignUpEvent event) {
        if (AppSettings.analyticsEnabled) {
            Answers.getInstance().logSignUp(event);
        }
    }
}
