/*
 * Runs application start-up: sets up crash reporting, records the storage and location permission
 * state in AppSettings and as crash keys, initializes AppHolder, restores the enabled cloud
 * providers, and loads theme, consent and installed-package flags from the "settings" preferences.
 */
package com.velnora.eric.calibrebox;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.AppUtils;

import io.fabric.sdk.android.Fabric;

public class CalibreBoxApplication
  extends MultiDexApplication
{
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Crash reporting is initialized before any Crashlytics keys are set below.
    Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build(), new Answers());
    Crashlytics.getInstance().core.setString("GitRevision", "099f4ad");
    // Below API 23, permissions are granted at install, so storage and location count as granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    {
      AppSettings.storagePermissionGranted = true;
      AppSettings.locationGranted = true;
    }
    else
    {
      AppSettings.storagePermissionGranted = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
      AppSettings.locationGranted = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }
    Crashlytics.setBool("PERMISSION_STORAGE", AppSettings.storagePermissionGranted);
    Crashlytics.setBool("PERMISSION_LOCATION", AppSettings.locationGranted);
    SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
    AppHolder.init(getApplicationContext());
    CloudProviders.restoreProviderSettings(this);
    // Runs only when saved paths are non-empty or "oobeDone" is true.
    if ((!AppHolder.getSettings().paths.isEmpty()) || (preferences.getBoolean("oobeDone", false)))
    {
      AppHolder.getPicasso();
      // A missing "changelog" defaults to 41, so only a stored value below 41 sets the dropbox
      // flag. The flag comes from whether the DropboxHandler preferences hold an accessToken other
      // than "none", and a missing token reads as "none", which means disabled.
      if (preferences.getInt("changelog", 41) < 41) {
        CloudProviders.saveProviderEnabled("dropbox", !"none".equals(getSharedPreferences("DropboxHandler", MODE_PRIVATE).getString("accessToken", "none")), this);
      }
    }
    AppSettings.cookieConsent = preferences.getBoolean("cookieconsent", true);
    AppSettings.themeId = preferences.getInt("themeId", 0);
    AppSettings.dayNightAuto = preferences.getBoolean("dayNightAuto", false);
    // Day/night times are refreshed only for an odd themeId with dayNightAuto on; for example,
    // themeId 3 qualifies and themeId 2 does not.
    if ((AppSettings.themeId % 2 == 1) && (AppSettings.dayNightAuto)) {
      AppUtils.updateDayNightTimes(this);
    }
    try
    {
      // Records whether the named package is installed: a found package sets the flag, and
      // NameNotFoundException clears it.
      getPackageManager().getPackageInfo("com.amazon.kindle", PackageManager.GET_META_DATA);
      AppSettings.kindleInstalled = true;
      return;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      AppSettings.kindleInstalled = false;
    }
  }
  
  public final void setCookieConsent(boolean consent)
  {
    // Writes the preference and then the in-memory flag, so onCreate reads the same value on the
    // next start.
    getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("cookieconsent", consent).apply();
    AppSettings.cookieConsent = consent;
  }
  
  public static void warmUp() {}
}
