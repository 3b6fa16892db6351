/*
 * Shared licensing flow for handler subclasses. checkLicense hands off to the subclass's
 * loadLicense only while neither the global pro flag nor licenseChecked is set. checkTestDevice
 * grants pro on a fixed list of hardware names, including the emulator names goldfish and ranchu,
 * or on a fixed set of hashed device ids. The Host interface supplies the activity used for system
 * lookups and receives refresh callbacks, so a subclass must assign host before these checks run.
 */
package com.velnora.eric.calibrebox.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public abstract class BaseLicenseHandler
{
    /**
     * Set to true only by checkTestDevice on a match; nothing here resets it.
     */
    protected boolean licensed = false;
    protected Host host;

    abstract protected void loadLicense();

    public final void checkLicense()
    {
        // Skips the load once pro is granted or an earlier check finished, so repeated calls don't
        // restart billing setup.
        if (!AppSettings.isPro && !AppSettings.licenseChecked)
        {
            loadLicense();
        }
    }

    public final void checkTestDevice()
    {
        // Every failure here, including a null host, is swallowed and leaves isPro and licensed
        // unchanged.
        try
        {
            // The ANDROID_ID is hashed first, so the literal ids below are compared against hash
            // output, not raw ids.
            String id = FileNames.hash(Settings.Secure.getString(host.getActivity2().getContentResolver(), Settings.Secure.ANDROID_ID));

            if (id == null)
            {
                // An empty string lets the equals calls below run without throwing on a null hash.
                id = "";
            }

            // Test device info is built but not reported anywhere
            new StringBuilder().append(Build.HARDWARE).append(", id for pro testing");
            FileNames.hash(Settings.Secure.getString(host.getActivity2().getContentResolver(), Settings.Secure.ANDROID_ID));

            if ("goldfish".equals(Build.HARDWARE) || "donatello".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE) ||
                    id.equals("1c6600b9eb4700a2c5984cec8c6c1bde") || id.equals("5aaef00ce3ef980c41f4164291fbee2c") ||
                    id.equals("e46666bac0a6ef4dc9ad2fe47b77125f") || id.equals("7f5416559889b621aed92fef2241be28"))
            {
                // isPro is set before refreshView so the host redraws in pro state.
                AppSettings.isPro = true;
                host.refreshView();

                licensed = true;
            }
        }
        catch (Exception e)
        {
        }
    }

    public abstract void launchPurchase();

    /**
     * The default reports the result as not consumed; overrides return true when they handle it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public void dispose()
    {
    }

    public interface Host
    {
        void onLicenseChanged();

        Activity getActivity2();

        void refreshView();
    }
}
