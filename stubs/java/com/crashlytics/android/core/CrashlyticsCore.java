// Stand-in for com.crashlytics.android.core.CrashlyticsCore (crash reporting; not served by a
// registry). Plain: keeps the keys and exceptions it is given in memory.
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrashlyticsCore {
    private final boolean disabled;
    /**
     * Keys stay in this map and go nowhere else, whereas the real kit attaches them to its crash
     * reports.
     */
    private final Map<String, String> keys = new HashMap<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void setBool(String key, boolean value) {
        keys.put(key, Boolean.toString(value));
    }

    public synchronized void logException(Throwable t) {
        if (!disabled) exceptions.add(t);
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
