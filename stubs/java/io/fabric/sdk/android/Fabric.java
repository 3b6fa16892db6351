// Stand-in for the crash-reporting kit entry point (io.fabric.sdk.android.Fabric), not served by a
// registry. Plain: keeps the kits it is given in memory for the kits' getInstance().
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Fabric {
    private static final List<Object> kits = new ArrayList<>();
    private static Context context;

    /** Starts the given kits (Fabric.with). */
    public static synchronized void with(Context c, Object... given) {
        context = c.getApplicationContext();
        for (Object kit : given) kits.add(kit);
    }

    /** The started kit of the given class, or null when none was started. */
    public static synchronized <T> T getKit(Class<T> type) {
        for (Object kit : kits) if (type.isInstance(kit)) return type.cast(kit);
        return null;
    }
}
