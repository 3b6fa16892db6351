package com.velnora.eric.calibrebox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.velnora.eric.calibrebox.ui.home.HomeActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app as a user does, from its start (see StartApp), for the job tests. */
public final class AppDriver {

    private AppDriver() {}

    /** Lets the main looper's clock run (animations, delays) while background work finishes. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown() && view.getAlpha() > 0.5f;
    }

    public static void click(Activity activity, int id) {
        assertTrue("not clickable: " + activity.getResources().getResourceEntryName(id),
                activity.findViewById(id).performClick());
        settle();
    }

    /**
     * A new process for a test: on Android each run starts a new process, while the test JVM keeps
     * the app's static singletons (stored library list, cloud clients) between tests. They are
     * emptied and the application's start runs again. Call @Before.
     */
    public static void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{com.velnora.eric.calibrebox.util.AppHolder.class,
                com.velnora.eric.calibrebox.cloud.CloudProviders.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m)) {
                    f.setAccessible(true);
                    Object value = f.get(null);
                    if (value instanceof boolean[]) {
                        f.set(null, new boolean[((boolean[]) value).length]);
                    } else if (f.getType() == int.class) {
                        f.setInt(null, 0);
                    } else {
                        f.set(null, null);
                    }
                }
            }
        }
        // A new process has not checked the licence yet.
        com.velnora.eric.calibrebox.util.AppSettings.isPro = false;
        com.velnora.eric.calibrebox.util.AppSettings.licenseChecked = false;
        com.velnora.eric.calibrebox.util.AppSettings.storeUnavailable = false;
        org.robolectric.RuntimeEnvironment.getApplication().onCreate();
    }

    /** The next service the app started; Robolectric lists bound services too: Play's billing service is passed over. */
    public static android.content.Intent nextStartedService() {
        android.content.Intent service;
        do {
            service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service != null && "com.android.vending".equals(service.getPackage()));
        return service;
    }

    /** A first run: onboarding with the Dropbox demo account, then the first library listed. */
    public static HomeActivity onboardToHome() throws Exception {
        return onboardToHome(new java.io.File("stubs/library"));
    }

    /** The same first run with the stand-ins serving the given account folder (a copy of stubs/library). */
    public static HomeActivity onboardToHome(java.io.File account) throws Exception {
        StartApp.setUpHost();
        System.setProperty("localcloud.dropbox", account.getAbsolutePath());
        System.setProperty("localcloud.onedrive", account.getAbsolutePath());
        final Activity oobe = StartApp.launch();
        while (!shown(oobe, R.id.oobe_screen_dropbox_login)) {
            click(oobe, R.id.oobe_next);
        }
        click(oobe, R.id.oobe_dropbox_login_button_demo);
        while (!shown(oobe, R.id.oobe_screen_dropbox_lib)) {
            click(oobe, R.id.oobe_next);
        }
        final android.view.ViewGroup list = oobe.findViewById(R.id.oobe_dropbox_lib_list);
        waitUntil(() -> list.findViewById(R.id.librarySearchRow) != null);
        list.findViewById(R.id.librarySearchRow).performClick();
        waitUntil(oobe::isFinishing);
        HomeActivity home = (HomeActivity) StartApp.follow(oobe);
        // Home opens the library in the background; the user acts once its books are listed.
        androidx.recyclerview.widget.RecyclerView books = home.findViewById(R.id.home_bookRecycler);
        waitUntil(() -> books.getAdapter().getItemCount() > 0);
        return home;
    }
}
