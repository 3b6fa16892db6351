// Stand-in for com.crashlytics.android.Crashlytics (crash reporting kit; not served by a
// registry). Plain: hands what it is given to its CrashlyticsCore, which keeps it in memory.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {
    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** The kit started through the kit entry point, or null before it was started. */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void setBool(String key, boolean value) {
        Crashlytics instance = getInstance();
        if (instance != null) instance.core.setBool(key, value);
    }

    public static void logException(Throwable t) {
        Crashlytics instance = getInstance();
        if (instance != null) instance.core.logException(t);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
