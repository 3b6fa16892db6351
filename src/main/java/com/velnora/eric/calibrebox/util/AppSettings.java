package com.velnora.eric.calibrebox.util;

import com.velnora.eric.calibrebox.R;

/**
 * Process-wide settings and state, read and written directly by the activities and helpers.
 */
public final class AppSettings {

    // Permissions
    public static boolean storagePermissionGranted;
    public static boolean locationGranted;

    // Licence
    public static boolean isPro;
    public static boolean licenseChecked;
    public static boolean storeUnavailable;
    public static boolean strictStoreCheck;

    // Privacy
    public static boolean cookieConsent = true;
    public static boolean analyticsEnabled;

    /**
     * Theme index: even is a theme's day style, odd its night style (themeStyles[themeId]).
     * Themes above the first (themeId > 1) tint covers with hue.
     */
    public static int themeId;
    public static final int[] themeStyles = {
            R.style.AppTheme, R.style.AppTheme_Night,
            R.style.AppTheme_Teal, R.style.AppTheme_Teal_Night};
    public static int hue;
    public static boolean highContrast;
    public static int accentColor;
    public static int notificationColor;
    public static int coverBackgroundColor;
    public static int coverQuality;

    // Automatic day/night
    public static boolean dayNightAuto;
    public static boolean dayNightValid;
    public static boolean isDayTime = true;
    public static long dayStart;
    public static long nightStart;
    public static long cachedDay;
    public static long lastLocationUpdate;

    // Library and list state
    public static boolean kindleInstalled;
    public static boolean largeLibrary;
    public static boolean pendingRestore;
    public static boolean bookChanged;
    public static boolean restoreScroll;
    public static int scrollPosition;
    public static int lastPosition;
    public static String lastSearchQuery;

    private AppSettings() {}
}
