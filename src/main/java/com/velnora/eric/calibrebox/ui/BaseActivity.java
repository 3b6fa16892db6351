package com.velnora.eric.calibrebox.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;

import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.ui.home.ThemePickerDialog;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.AppUtils;
import com.velnora.eric.calibrebox.util.BaseLicenseHandler;
import com.velnora.eric.calibrebox.util.LicenseHandler;

import java.lang.reflect.Method;

/**
 * Base of the app's screens: applies the theme, sets the content view and toolbar, holds the
 * licence handler and runs work that needs a permission once the permission is granted.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements BaseLicenseHandler.Host, ThemePickerDialog.ThemeApplyListener {

    protected Toolbar toolbar;
    public CoordinatorLayout coordinatorLayout;
    public LicenseHandler licenseHandler;

    private Object pendingTarget;
    private String pendingMethod;
    private Object[] pendingArgs;

    public abstract int getContentLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppHolder.init(this);
        // Odd themes are night styles; with automatic day/night their day style is used by day.
        int theme = AppSettings.themeId;
        if (AppSettings.dayNightAuto && theme % 2 == 1) {
            AppUtils.advanceDayNightTimes();
            if (AppSettings.isDayTime) theme--;
        }
        setTheme(AppSettings.themeStyles[theme]);
        super.onCreate(savedInstanceState);

        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        AppSettings.notificationColor = value.data;
        AppSettings.hue = value.data;
        getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true);
        AppSettings.coverBackgroundColor = value.data;
        getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        AppSettings.accentColor = value.data;

        setContentView(getContentLayoutId());
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        AppHolder.setCurrentActivity(this);

        licenseHandler = new LicenseHandler(this);
        licenseHandler.checkLicense();

        // A first run without a stored library starts with the onboarding.
        if (AppHolder.getSettings().paths.isEmpty()
                && !getSharedPreferences("settings", MODE_PRIVATE).getBoolean("oobeDone", false)) {
            startActivity(new Intent(this, OobeActivity.class));
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppHolder.setCurrentActivity(this);
    }

    @Override
    public void onDestroy() {
        licenseHandler.dispose();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!licenseHandler.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks for the storage permission, then calls target's method with args once it is granted.
     */
    public final void requestStoragePermissionThen(Object target, String method, Object[] args) {
        requestPermissionThen(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, target, method, args);
    }

    /**
     * Asks for the permissions; after the grant, the method named is called on target (none when
     * method is null).
     */
    public final void requestPermissionThen(String[] permissions, Object target, String method, Object[] args) {
        pendingTarget = target;
        pendingMethod = method;
        pendingArgs = args != null ? args : new Object[0];
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            boolean result = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            granted &= result;
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                AppSettings.storagePermissionGranted = result;
            } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                AppSettings.locationGranted = result;
            }
        }
        Object target = pendingTarget;
        String method = pendingMethod;
        Object[] args = pendingArgs;
        pendingTarget = null;
        pendingMethod = null;
        pendingArgs = null;
        if (granted && target != null && method != null) {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    try {
                        // The target may be an anonymous class, whose methods need access.
                        m.setAccessible(true);
                        m.invoke(target, args);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Starts the purchase of the pro licence (onClick).
     */
    public void onBuyPro(View v) {
        licenseHandler.launchPurchase();
    }

    /**
     * Shows the device code and takes the offline key given for it (onClick).
     */
    public void onEnterKey(View v) {
        final EditText key = new EditText(this);
        new AlertDialog.Builder(this).setTitle(R.string.drawer_enter_key)
                .setMessage(getString(R.string.key_device_code, LicenseHandler.encodeDeviceId())).setView(key)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!LicenseHandler.activateKey(key.getText().toString())) {
                            Toast.makeText(BaseActivity.this, R.string.key_refused, Toast.LENGTH_LONG).show();
                        }
                    }
                }).show();
    }

    @Override
    public void applyTheme(int theme, boolean refreshPages) {
        if (theme != AppSettings.themeId || refreshPages) {
            AppSettings.themeId = theme;
            getSharedPreferences("settings", MODE_PRIVATE).edit().putInt("themeId", theme).apply();
            recreate();
        }
    }

    /**
     * The licence may have changed: check it again unless it is already known.
     */
    @Override
    public void onLicenseChanged() {
        licenseHandler.checkLicense();
    }

    @Override
    public Activity getActivity2() {
        return this;
    }

    /**
     * Menu items follow the licence, so the menu is built again.
     */
    @Override
    public void refreshView() {
        invalidateOptionsMenu();
    }
}
