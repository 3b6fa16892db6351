/*
 * Holds the app's shared objects in static fields, building each on first request: settings, local
 * storage, the library manager, the image loader, the cloud client and theme colouring. init must
 * run first because the getters pass the stored context on or call methods on it. getBookClient
 * reads the library and getLibrary reads settings, so one first call can build several objects.
 * The peek methods return what exists without building anything, and activities are held only
 * through weak references.
 */
package com.velnora.eric.calibrebox.util;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.cloud.CloudStorage;
import com.velnora.eric.calibrebox.database.LibraryCursorManager;
import com.velnora.eric.calibrebox.database.LibraryStore;
import com.velnora.eric.calibrebox.database.LocalBooksHelper;
import com.velnora.eric.calibrebox.database.QueryFilter;
import com.velnora.eric.calibrebox.database.QuerySorter;
import com.velnora.eric.calibrebox.ui.BaseActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UncachedDownloader;

import java.lang.ref.WeakReference;

public final class AppHolder {
    private static Context appContext;

    private static LibraryCursorManager library;

    private static Picasso picasso;
    private static HueTransform hueTransform;
    private static int lastThemeId;

    private static CloudStorage bookClient;
    private static WeakReference<BaseActivity> currentActivityRef;
    private static WeakReference<AppCompatActivity> appCompatActivityRef;
    private static LocalBooksHelper storage;
    private static BookRecord bookHolder;
    private static LibraryStore settings;
    private static ColorUtils coverColors;

    public static void init(Context context) {
        // Only the first call stores a context. Keeping the application context instead of the
        // given one keeps an activity out of this static field.
        if (appContext == null) appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }

    public static void setCurrentActivity(BaseActivity activity) {
        // Registering a BaseActivity drops any plain compat activity, so getCompatActivity returns
        // this one.
        currentActivityRef = new WeakReference<>(activity);
        appCompatActivityRef = null;
    }

    public static void setAppCompatActivity(AppCompatActivity activity) {
        // A live BaseActivity other than the given one is dropped. If the same activity is passed,
        // it stays and getCurrentActivity keeps returning it.
        if (currentActivityRef != null && currentActivityRef.get() != null) if (currentActivityRef.get() != activity)
            currentActivityRef = null;
        appCompatActivityRef = new WeakReference<>(activity);
    }

    public static BaseActivity getCurrentActivity() {
        if (currentActivityRef == null) return null;
        else return currentActivityRef.get();
    }

    public static AppCompatActivity getCompatActivity() {
        // A reachable BaseActivity wins. Otherwise the compat reference is used, and null comes
        // back when neither holds an activity.
        if (currentActivityRef != null && currentActivityRef.get() != null)
            return currentActivityRef.get();
        if (appCompatActivityRef == null) return null;
        else return appCompatActivityRef.get();
    }

    public static BookRecord getBook(int id) {
        // Only one record is cached: getBook(5) then getBook(7) replaces it, and a later
        // getBook(5) builds a fresh one. getCurrentBook returns null until this has run once.
        if (bookHolder == null || bookHolder.id != id) bookHolder = new BookRecord(id);
        return bookHolder;
    }

    public static BookRecord getCurrentBook() {
        return bookHolder;
    }

    public static Picasso getPicasso() {
        // Built once, with the app's downloader.
        if (picasso == null) {
            picasso = new Picasso.Builder(appContext.getApplicationContext())
                    .addRequestHandler(CloudProviders.getDropboxCache())
                    .addRequestHandler(CloudProviders.getDriveCache())
                    .downloader(new UncachedDownloader())
                    .build();
        }
        return picasso;
    }

    public static Picasso peekPicasso() {
        return picasso;
    }

    public static CloudStorage getBookClient() {
        // The client is chosen from the library's currentLibrary and kept until setBookClient
        // replaces it.
        if (bookClient == null) bookClient = CloudProviders.getClient(getLibrary().currentLibrary);
        return bookClient;
    }

    public static void setBookClient(CloudStorage client) {
        bookClient = client;
    }

    public static LibraryStore getSettings() {
        if (settings == null) settings = new LibraryStore(
                appContext.getSharedPreferences("settings", Context.MODE_PRIVATE));
        return settings;
    }

    public static LocalBooksHelper getStorage() {
        if (storage == null) storage = new LocalBooksHelper(appContext);
        return storage;
    }

    public static LibraryCursorManager getLibrary() {
        if (library == null) {
            LibraryStore settings = getSettings();
            // The manager is built with no filter, sorter or listener. A library is opened only
            // when settings hold at least one path; otherwise the manager stays unopened.
            library = new LibraryCursorManager(appContext, null, null, null);
            if (!settings.paths.isEmpty())
                library.openLibrary(settings.getSelectedPath(), false, null);
        }
        return library;
    }

    public static LibraryCursorManager peekLibrary() {
        return library;
    }

    public static HueTransform getOptions() {
        // Rebuilt whenever themeId changes. Modes above 1 use the configured hue.
        if (hueTransform == null || AppSettings.themeId != lastThemeId) {
            lastThemeId = AppSettings.themeId;
            if (AppSettings.themeId > 1) hueTransform = new HueTransform(AppSettings.hue);
            else hueTransform = new HueTransform();
        }
        return hueTransform;
    }

    public static ColorUtils getFileManager() {
        if (coverColors == null) coverColors = new ColorUtils(appContext);
        return coverColors;
    }

    public static LibraryCursorManager openLibrary(QueryFilter filter, QuerySorter sort, LibraryCursorManager.CursorListener listener) {
        // An existing manager is reused and reconfigured in place, so every holder of it sees the
        // new listener, order and filter.
        if (library != null) {
            library.setCursorListener(listener);
            library.setOrderClause(sort);
            library.setQueryFilter(filter);
            return library;
        }
        // The new manager becomes the shared one that getLibrary returns, but it skips the
        // settings-based openLibrary step that getLibrary performs.
        return library = new LibraryCursorManager(appContext, filter, sort, listener);
    }
}
