/*
 * Runs the first-launch wizard, a row of full-screen FrameLayout pages that the user moves through
 * with the prev and next buttons, swipe gestures or buttons on the pages. Every move goes through
 * showScreen, which cross-fades and slides the pages and keeps currentScreen, the dot indicator
 * and the button states in step. The pages collect cookie consent, storage permission, a download
 * folder, some boolean settings kept in the "settings" preferences, and Dropbox or OneDrive
 * sign-in. The last page lists cloud libraries; tapping one shows a progress page while the
 * library loads, then success calls finishOobe and failure calls cancelHandover to bring the list
 * back. finishOobe marks the wizard done, opens HomeActivity and closes this activity, and seven
 * taps on the logo reach it too.
 */
package com.velnora.eric.calibrebox.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.SignUpEvent;
import com.google.android.material.snackbar.Snackbar;
import com.velnora.eric.calibrebox.CalibreBoxApplication;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.cloud.CloudStorage;
import com.velnora.eric.calibrebox.cloud.dropbox.CloseSessionTask;
import com.velnora.eric.calibrebox.cloud.dropbox.DropboxHandler;
import com.velnora.eric.calibrebox.onedrive.OneDriveStore;
import com.velnora.eric.calibrebox.onedrive.ReconnectCallback;
import com.velnora.eric.calibrebox.database.LibraryCursorManager;
import com.velnora.eric.calibrebox.database.LibraryStore;
import com.velnora.eric.calibrebox.ui.home.HomeActivity;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class OobeActivity extends AppCompatActivity implements
        GestureOverlayView.OnGesturePerformedListener, DirectoryChooserFragment.OnFragmentInteractionListener {

    /**
     * Index into screens of the page now shown. showScreen updates it as soon as it starts the
     * animations, while its listeners use indices they captured earlier.
     */
    int currentScreen = 0;

    /**
     * One past the highest index navigation may reach. It is set equal to screenCount in onCreate
     * and decremented with it, so the guard in showScreen treats the two the same.
     */
    int lastScreen;

    /**
     * Number of pages in use: 8, or 7 once the permission page is dropped. It is also the number
     * of indicator dots.
     */
    int screenCount;

    FrameLayout[] screens;

    /**
     * Background icon for each page, parallel to screens. The value -1 means no icon, which
     * showScreen turns into a null drawable.
     */
    int[] screenIcons;

    ImageView backgroundImage;

    LinearLayout indicatorLayout;

    /**
     * Half the display width in pixels, for example 540 on a 1080-pixel-wide screen. Pages slide
     * this far while they fade.
     */
    private int slideDistance;

    /**
     * Loaded from R.raw.gestures. The overlay listener is attached only when loading succeeds, so
     * onGesturePerformed never runs with an unloaded library.
     */
    private GestureLibrary gestureLibrary;

    /**
     * Dropbox helper. loginDropbox reconfigures it, onResume calls finishLogin on it, and
     * finishOobe detaches this activity's listener from it.
     */
    DropboxHandler authHelper;

    View prevButton;

    View nextButton;

    /**
     * Folder picker currently shown, if any, kept so that onSelectDirectory and onCancelChooser
     * can dismiss it.
     */
    DirectoryChooserFragment folderDialog;

    /**
     * True until the window first gains focus, so the logo intro in onWindowFocusChanged plays
     * only once for each activity instance.
     */
    private boolean introPending;

    /**
     * Kept in a field so the list callback created by showScreen stays referenced while
     * CloudProviders fills it.
     */
    private CloudStorage.ListCallback libraryCallback;

    /**
     * One listener for every button and every library row; it tells them apart by view id.
     */
    private View.OnClickListener clickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before the AppHolder.getSettings and getLibrary calls made later in this
        // activity.
        AppHolder.init(this);

        // Fancy scale-in animation
        introPending = true;

        // Set before setContentView so the layout inflates with this theme, and before the
        // colorPrimaryDark lookup below, which reads this theme.
        setTheme(AppSettings.themeStyles[0]);

        // Make status bar match action bar on lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            getWindow().setStatusBarColor(typedValue.data);
        }

        setContentView(R.layout.activity_oobe);

        backgroundImage = findViewById(R.id.oobe_background_image);
        // Starts hidden. Each page change fades it to 0 and then back up to 0.5 with the new
        // page's icon.
        backgroundImage.setAlpha(0.0f);

        authHelper = CloudProviders.ensureDropboxClient();

        prevButton = findViewById(R.id.oobe_prev);
        nextButton = findViewById(R.id.oobe_next);

        // Page order below: hello, cookies, permissions, folder, settings, Dropbox login, OneDrive
        // login, library list. The permission page must stay at index 2 for the shift below, and
        // the library list must be last because showScreen starts loading libraries when it
        // reaches screenCount - 1.
        screenCount = 8;
        lastScreen = screenCount;

        screens = new FrameLayout[screenCount];
        screenIcons = new int[screenCount];

        int index = 0;
        screens[index] = findViewById(R.id.oobe_screen_hello);
        // The hello page has no background icon.
        screenIcons[index++] = -1;
        screens[index] = findViewById(R.id.oobe_screen_cookies);
        screenIcons[index++] = R.drawable.ic_information_outline_grey600_24dp;
        screens[index] = findViewById(R.id.oobe_screen_permisions);
        screenIcons[index++] = R.drawable.ic_check_grey600_24dp;
        screens[index] = findViewById(R.id.oobe_screen_choose_folder);
        screenIcons[index++] = R.drawable.ic_folder_open_grey600_24dp;
        screens[index] = findViewById(R.id.oobe_screen_settings);
        screenIcons[index++] = R.drawable.ic_information_outline_grey600_24dp;
        screens[index] = findViewById(R.id.oobe_screen_dropbox_login);
        screenIcons[index++] = R.drawable.ic_dropbox_grey600_24dp;
        screens[index] = findViewById(R.id.oobe_screen_onedrive_login);
        screenIcons[index++] = R.drawable.ic_onedrive_grey600_24dp;
        screens[index] = findViewById(R.id.oobe_screen_dropbox_lib);
        screenIcons[index] = R.drawable.ic_cloud_download_white_24dp;

        // If we already have the permission, skip that screen.
        if(AppSettings.storagePermissionGranted) {
            // Both counts drop together, so the guard in showScreen stays consistent.
            screenCount--;
            lastScreen--;
            // Shifts entries 3..7 down onto 2..6 and drops the permission page, so the folder page
            // moves from 3 to 2 and the library list from 7 to 6. Slot 7 keeps its old entry but
            // lies past the reduced screenCount and is never reached.
            System.arraycopy(screens, 3, screens, 2, screens.length - 3);
            System.arraycopy(screenIcons, 3, screenIcons, 2, screenIcons.length - 3);
        }

        indicatorLayout = findViewById(R.id.oobe_indicator);
        // One dot for each page in use, so there are 7 dots when the permission page is skipped.
        setIndicatorCount(screenCount);
        highlightIndicator(0);

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cases are keyed by the clicked view's id. Library rows arrive here too, since
                // showScreen gives them this same listener.
                switch (v.getId()) {
                    case R.id.oobe_prev:
                        // Steps out of range, such as prev on page 0, are dropped by the guard in
                        // showScreen.
                        showScreen(currentScreen - 1);
                        break;
                    case R.id.oobe_next:
                        showScreen(currentScreen + 1);
                        break;
                    case R.id.oobe_cookie_accept:
                        ((CalibreBoxApplication) getApplication()).setCookieConsent(true);
                        // Both cookie answers store the choice before moving on one page.
                        showScreen(currentScreen + 1);
                        break;
                    case R.id.oobe_cookie_deny:
                        ((CalibreBoxApplication) getApplication()).setCookieConsent(false);
                        showScreen(currentScreen + 1);
                        break;
                    case R.id.oobe_folder_button:
                        // Show a folder picker.
                        if(!AppSettings.storagePermissionGranted) {
                            // Without storage permission the picker is not shown; the Snackbar
                            // offers a permission request instead. A grant then reaches
                            // onRequestPermissionsResult, which also moves on one page.
                            Snackbar.make(findViewById(R.id.oobe_gestureOverlayView),
                                    R.string.snackbar_permission_storage, Snackbar.LENGTH_LONG)
                                    .setAction(R.string.snackbar_permission_action, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Uses request code 0 like the permissions button;
                                            // onRequestPermissionsResult does not look at the
                                            // code.
                                            requestPermissions(
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    0);
                                        }
                                    })
                                    .show();
                            break;
                        }

                        // The picker opens at the saved downloadDir, falling back to the public
                        // Downloads folder, and offers a fixed new-folder name. The choice comes
                        // back through onSelectDirectory or onCancelChooser.
                        folderDialog = DirectoryChooserFragment.newInstance(
                                DirectoryChooserConfig.builder()
                                        .newDirectoryName("EBooks")
                                        .initialDirectory(getSharedPreferences("settings", Context.MODE_PRIVATE)
                                                .getString("downloadDir",
                                                        Environment
                                                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                                                .getPath()))
                                        .allowReadOnlyDirectory(true)
                                        .allowNewDirectoryNameModification(false)
                                        .build()
                        );
                        folderDialog.show(getFragmentManager(), null);
                        break;

                    case R.id.oobe_dropbox_login_button:
                        loginDropbox(false);
                        break;

                    case R.id.oobe_dropbox_login_button_demo:
                        loginDropbox(true);
                        break;

                    case R.id.oobe_onedrive_login_button:
                        loginOneDrive();
                        break;

                    case R.id.oobe_permissions_button:
                        // Asks only when permission is missing and the runtime-permission API
                        // exists (API level M and up). Otherwise the page simply advances, since
                        // earlier versions grant the permission at install.
                        if(!AppSettings.storagePermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        } else {
                            showScreen(currentScreen + 1);
                        }
                        break;

                    case R.id.librarySearchRow:
                        // Set first, so showScreen ignores every move, whether from a button or a
                        // gesture, until cancelHandover clears it or the activity finishes.
                        transitioning = true;
                        // The row's tag holds the library folder path that the list callback in
                        // showScreen stored.
                        final String libraryPath = (String)v.getTag();
                        backgroundImage.animate().alpha(0.0f).start();
                        // Buttons are disabled as well as faded, so a tap during the fade cannot
                        // move the wizard.
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        prevButton.animate().alpha(0.0f).start();
                        nextButton.animate().alpha(0.0f).start();
                        indicatorLayout.animate().alpha(0.0f).start();
                        screens[currentScreen].animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                screens[currentScreen].setVisibility(View.GONE);
                                // The list's animator keeps this listener, so it also runs when cancelHandover
                                // fades the list back in (and when that cancels this fade): the handover screen
                                // with its progress bar takes the list's place only while the download runs.
                                if (transitioning) {
                                    findViewById(R.id.oobe_screen_handover).setVisibility(View.VISIBLE);
                                    findViewById(R.id.oobe_screen_handover).animate().alpha(1.0f).setListener(null).start();
                                } else {
                                    screens[currentScreen].setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                                onAnimationEnd(animation);
                            }
                        }).start();

                        // Progress bar on the handover page, driven by onProgress below.
                        final ProgressBar spinner =
                                findViewById(R.id.oobe_handover_progress);
                        // Stored in a field as well as passed to loadLibrary; onLoaded clears the
                        // field when loading ends.
                        handoverCallback = new LibraryCursorManager.ProgressListener() {
                            @Override
                            public void onLoadStart(String path) {}

                            @Override
                            public void onLoaded(String path, String tag) {
                                // Dropped on both outcomes so no further progress is routed to
                                // this activity. A null name means the download failed.
                                handoverCallback = null;
                                if (tag == null) {
                                    cancelHandover();
                                    return;
                                }
                                // Stored here, so Home opens with the library just loaded.
                                AppHolder.getSettings().addLibrary(path, tag);
                                finishOobe();
                            }

                            @Override
                            public void onProgress(float loaded) {
                                // The fraction becomes a truncated percent: 0.375 gives 37, 0.999
                                // gives 99 and 0.004 gives 0. At 0 the bar is hidden but keeps its
                                // space, at 100 it is removed, and any value between switches it
                                // to a determinate bar at that percent.
                                int progress = (int) (loaded * 100);
                                if(progress == 0) {
                                    spinner.setVisibility(View.INVISIBLE);
                                } else if(progress == 100) {
                                    spinner.setVisibility(View.GONE);
                                } else {
                                    spinner.setIndeterminate(false);
                                    spinner.setProgress(progress);
                                }
                            }
                        };

                        // Loading goes through the app-wide library holder and reports back only
                        // through handoverCallback.
                        AppHolder.getLibrary().loadLibrary(libraryPath, handoverCallback);
                        break;
                }
            }
        };

        // Prev and next share the listener with the page buttons below. Library rows get the same
        // listener when showScreen builds the list.
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        // Attach listeners to all the buttons

        findViewById(R.id.oobe_cookie_accept).setOnClickListener(clickListener);
        findViewById(R.id.oobe_cookie_deny).setOnClickListener(clickListener);
        findViewById(R.id.oobe_permissions_button).setOnClickListener(clickListener);
        findViewById(R.id.oobe_dropbox_login_button).setOnClickListener(clickListener);
        findViewById(R.id.oobe_dropbox_login_button_demo).setOnClickListener(clickListener);
        findViewById(R.id.oobe_onedrive_login_button).setOnClickListener(clickListener);
        findViewById(R.id.oobe_folder_button).setOnClickListener(clickListener);

        gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        // If the gesture file fails to load, swiping does nothing and only the buttons move
        // between pages.
        if (gestureLibrary.load()) {
            GestureOverlayView gestureOverlayView = findViewById(R.id.oobe_gestureOverlayView);
            gestureOverlayView.addOnGesturePerformedListener(this);
        }

        // For example, a width of 1080 pixels gives 540.
        slideDistance = getResources().getDisplayMetrics().widthPixels / 2;

        // The first page is made visible here; showScreen makes each later page visible as it
        // slides in.
        screens[0].setVisibility(View.VISIBLE);

        // Dimmed to match page 0. A click still reaches showScreen, whose guard drops index -1.
        findViewById(R.id.oobe_prev).setAlpha(0.3f);

        // Runs in onCreate, so the settings page checkboxes already show the stored values; it
        // also writes any missing defaults.
        restoreSettingToggles();

        // Shown as its last path segment, so "/storage/emulated/0/Download" displays "Download". A
        // path with no slash displays whole, since lastIndexOf returns -1 and the substring then
        // starts at 0.
        String currentPath = getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("downloadDir",
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
        ((TextView) findViewById(R.id.current_folder)).setText(currentPath.substring(currentPath.lastIndexOf('/') + 1, currentPath.length()));

        // Setup Easter egg.
        final ImageView whiteCircle = findViewById(R.id.oobe_hello_icon_white);
        final ImageView logo = findViewById(R.id.oobe_hello_icon);
        // The white circle starts invisible but laid out, so onWindowFocusChanged can scale it and
        // fade it in.
        whiteCircle.setAlpha(0.0f);
        whiteCircle.setVisibility(View.VISIBLE);

        logo.setOnClickListener(new View.OnClickListener() {
            // Counts down on each tap of the logo; starting at 7 means the seventh tap skips the
            // wizard.
            private int skipCount = 7;
            private Toast skipToast = null;
            @Override
            public void onClick(View v) {
                skipCount--;
                // Taps 2 to 6 leave the count at 5 down to 1 and show that number as a hint. The
                // first tap leaves 6 and shows nothing.
                if(skipCount > 0 && skipCount < 6) {
                    // Show hint
                    if(skipToast != null) {
                        skipToast.cancel();
                    }
                    skipToast = Toast.makeText(OobeActivity.this,
                            String.format(getString(R.string.oobe_skip_toast), skipCount),
                            Toast.LENGTH_SHORT);
                    skipToast.show();
                } else if(skipCount == 0) {
                    // skipToast is non-null here because taps 2 to 6 always create it before the
                    // count reaches 0. Later taps drive the count negative and do nothing.
                    skipToast.cancel();

                    // Skip the OOBE incl. getting permission
                    finishOobe();
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Waits for window focus rather than onCreate, so the animation starts once the window is
        // on screen. introPending limits it to the first focus.
        if(introPending && hasFocus) {
            introPending = false;
            // Actually animate in the logo
            final ImageView whiteCircle = findViewById(R.id.oobe_hello_icon_white);
            final ImageView logo = findViewById(R.id.oobe_hello_icon);
            // The circle grows from half size while it fades in, over 300 ms after a 100 ms delay.
            whiteCircle.setScaleX(0.5f);
            whiteCircle.setScaleY(0.5f);
            whiteCircle.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f)
                    .setDuration(300).setStartDelay(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // A circular reveal cannot start on a detached view, so the logo is
                                // shown only while it is still attached.
                                if(logo.isAttachedToWindow()) {
                                    // The reveal is centred at half the width and at the height
                                    // divided by 1.2, with a radius from 2 to the larger side. A
                                    // 96×96 logo reveals from (48, 80) out to 96 pixels.
                                    final Animator revealAnimator = ViewAnimationUtils
                                            .createCircularReveal(logo,
                                                    logo.getWidth()/ 2,
                                                    (int)(logo.getHeight() / 1.2),
                                                    2, Math.max(logo.getWidth(), logo.getHeight()));
                                    revealAnimator.setDuration(400);
                                    logo.setVisibility(View.VISIBLE);
                                    revealAnimator.start();
                                }
                            } else {
                                // Versions before Lollipop have no circular reveal, so the logo
                                // fades in instead.
                                logo.setAlpha(0.0f);
                                logo.setVisibility(View.VISIBLE);
                                logo.animate().alpha(1).start();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            // A cancelled scale-in still reveals the logo.
                            onAnimationEnd(animation);
                        }
                    });
        }
    }

    /**
     * Set while a library loads from the list page and cleared in onLoaded on either outcome.
     */
    LibraryCursorManager.ProgressListener handoverCallback;

    /**
     * True while a library loads from the list page. It blocks showScreen and makes the list's
     * fade listener show the handover page.
     */
    boolean transitioning = false;

    final void showScreen(final int index) {
        // Navigation only accepts indices below lastScreen, which is screenCount, so the library
        // list is the highest reachable screen. While a library handover is running,
        // transitioning blocks every move.
        if(currentScreen == index || index < 0 || index >= screenCount ||
                index >= lastScreen || transitioning) {
            return;
        }

        // Captured before currentScreen changes at the end of this method, because the listeners
        // below run later and must act on the old page.
        final int previousScreen = currentScreen;

        // The background fades to 0 before its icon changes; the incoming page's start listener
        // fades it back to 0.5.
        backgroundImage.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if(screenIcons[index] != -1) {
                    backgroundImage.setImageResource(screenIcons[index]);
                } else {
                    backgroundImage.setImageDrawable(null);
                }
            }
        }).start();

        // Sets the buttons for the target page: dimmed and disabled at either end, full and
        // enabled in between. Only one button is changed at each end.
        if(index == 0) {
            prevButton.animate().alpha(0.3f).start();
            prevButton.setEnabled(false);
        } else if(index == lastScreen - 1) {
            nextButton.animate().alpha(0.3f).start();
            nextButton.setEnabled(false);
        } else {
            prevButton.animate().alpha(1.0f).start();
            prevButton.setEnabled(true);

            nextButton.animate().alpha(1.0f).start();
            nextButton.setEnabled(true);
        }

        // Reaching the library page, the last one, starts a listing from the cloud providers
        // through CloudProviders.refreshAll. Each arrival creates a new callback and sends a new
        // request.
        if(index == screenCount - 1) {
            // Initialize dropbox catalogue browser
            libraryCallback = new CloudStorage.ListCallback() {
                LinearLayout libraryList = findViewById(R.id.oobe_dropbox_lib_list);
                LayoutInflater inflater = getLayoutInflater();

                @Override
                public void onResult(List<String> folders) {
                    // A null list means the request failed: a Snackbar is shown and the spinner
                    // stays.
                    if(folders == null) {
                        Snackbar.make(findViewById(R.id.oobe_screen_dropbox_lib),
                                R.string.snackbar_dropbox_communication_failed, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // The spinner is looked up by id inside the list, which loginSuccessful relies
                    // on when it swaps in a placeholder with that id.
                    libraryList.findViewById(R.id.loadingSpinner).setVisibility(View.GONE);
                    for(String folder : folders) {
                        // One row for each folder, labelled by LibraryStore and given the icon
                        // that CloudProviders.iconFor picks for the path.
                        View row = inflater.inflate(R.layout.library_picker_row_oobe, null);
                        ((TextView) row.findViewById(R.id.folderName))
                                .setText(LibraryStore.getLibraryName(OobeActivity.this, folder));
                        ((ImageView) row.findViewById(R.id.add_library_icon)).setImageResource(CloudProviders.iconFor(folder));
                        // The librarySearchRow case reads this path back when the row is tapped.
                        row.setTag(folder);
                        row.setOnClickListener(clickListener);
                        libraryList.addView(row);
                    }

                }

                @Override
                public void onComplete() {

                }
            };
            CloudProviders.refreshAll(libraryCallback);
        }

        // Stops any animation still running on either page, so an earlier transition cannot finish
        // over this one.
        screens[currentScreen].clearAnimation();
        screens[index].clearAnimation();

        // Fade out the current screen
        screens[currentScreen].animate()
                .alpha(0.0f)
                .translationX(previousScreen < index ? -slideDistance : slideDistance)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The page is drawn on a hardware layer only while it fades; the end and
                        // cancel handlers remove the layer.
                        screens[previousScreen].setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        screens[previousScreen].setVisibility(View.GONE);
                        screens[previousScreen].setLayerType(View.LAYER_TYPE_NONE, null);
                        // The dots update only once the old page has faded out, and on cancel as
                        // well.
                        highlightIndicator(index);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        screens[previousScreen].setVisibility(View.GONE);
                        screens[previousScreen].setLayerType(View.LAYER_TYPE_NONE, null);
                        highlightIndicator(index);
                    }
                })
                .start();

        // The incoming page starts on the far side. Moving forward from page 2 to 3, the old page
        // slides to -slideDistance and the new one enters from +slideDistance; moving backward
        // mirrors both. currentScreen still holds the old index here.
        screens[index].setTranslationX(currentScreen > index ? -slideDistance : slideDistance);
        screens[index].setVisibility(View.VISIBLE);
        screens[index].setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Alpha is set to 0 after the page becomes visible, so it does not flash before its
        // fade-in, which waits 200 ms for the old page to leave.
        screens[index].setAlpha(0.0f);

        // Fade in
        screens[index].animate()
                .alpha(1.0f)
                .translationX(0)
                .setDuration(200)
                .setStartDelay(200)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        backgroundImage.animate().alpha(0.5f).start();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Alpha is forced to 1 on both end and cancel, so an interrupted fade
                        // never leaves the page half transparent.
                        screens[index].setAlpha(1.0f);
                        screens[index].setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        screens[index].setAlpha(1.0f);
                        screens[index].setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                }).start();

        // Set before the animations finish, so a second quick move starts from this index.
        currentScreen = index;
    }

    /**
     * Adds or removes dots until the layout has count children. Removal takes dots from the front;
     * new dots are appended.
     */
    private void setIndicatorCount(int count) {
        if(indicatorLayout == null) {
            return;
        }
        // count becomes the difference: 8 wanted with 0 present leaves 8 to add, and 7 wanted with
        // 8 present gives -1, which removes the first child.
        count -= indicatorLayout.getChildCount();
        while(count < 0) {
            indicatorLayout.removeViewAt(0);
            count += 1;
        }

        if(count == 0) {
            return;
        }

        // Screens whose shorter side is at least 600 dp get 48 dp dots. A 1080×1920 phone at
        // density 3 is 360 dp and keeps the drawable's size, while a 1600×2560 tablet at density 2
        // is 800 dp and gets 96-pixel dots.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float minSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        float dp = minSide / metrics.density;

        boolean smallScreen = dp < 600;

        while(count > 0) {
            AppCompatImageView dot = new AppCompatImageView(this);
            dot.setImageResource(R.drawable.ic_dot_white_24dp);
            indicatorLayout.addView(dot);
            count--;

            if(!smallScreen) {
                // The layout params exist only after addView, so they are read after the dot is
                // added.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dot.getLayoutParams();
                params.width = params.height = (int)(48 * metrics.density);
                dot.setLayoutParams(params);
            }

        }
    }

    /**
     * Dots up to index become fully opaque and the rest half transparent; for example, index 2 of
     * 7 lights dots 0 to 2 and dims dots 3 to 6.
     */
    private void highlightIndicator(int index) {
        if(indicatorLayout == null) {
            return;
        }
        // Clamps to the last dot, so a larger index lights every dot without reading a missing
        // child.
        index = Math.min(index, indicatorLayout.getChildCount() - 1);
        int c = 0;
        while(c <= index) {
            indicatorLayout.getChildAt(c).animate().alpha(1.0f).start();
            c++;
        }
        c = indicatorLayout.getChildCount() - 1;
        while(c > index) {
            indicatorLayout.getChildAt(c).animate().alpha(0.5f).start();
            c--;
        }
    }

    /**
     * Flips the boolean preference named by the clicked row's tag and swaps the row's first child,
     * an ImageView, between the checked and unchecked icons. A missing key counts as false here,
     * but restoreSettingToggles writes every row's key first.
     */
    public void onSettingToggled(View v) {
        final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
        boolean value = !sp.getBoolean((String) v.getTag(), false);
        sp.edit().putBoolean((String) v.getTag(), value).apply();
        ((ImageView) ((LinearLayout)v).getChildAt(0)).setImageResource(
                value ? R.drawable.ic_check_box_grey600_24dp :
                        R.drawable.ic_check_box_outline_blank_grey600_24dp);
    }

    /**
     * For each tagged LinearLayout row of the settings list, shows the stored value, or true when
     * none is stored, and writes that value back so every key exists after onCreate.
     */
    private void restoreSettingToggles() {
        final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
        final LinearLayout list = findViewById(R.id.oobe_settings_list);
        for(int i = 0, max = list.getChildCount(); i < max; i++) {
            if(list.getChildAt(i) instanceof LinearLayout && list.getChildAt(i).getTag() != null) {
                ((ImageView) ((LinearLayout)list.getChildAt(i)).getChildAt(0)).setImageResource(
                        sp.getBoolean((String) list.getChildAt(i).getTag(), true) ?
                                R.drawable.ic_check_box_grey600_24dp :
                                R.drawable.ic_check_box_outline_blank_grey600_24dp);
                sp.edit().putBoolean((String) list.getChildAt(i).getTag(), sp
                        .getBoolean((String) list.getChildAt(i).getTag(), true))
                        .apply();
            }
        }
    }

    /**
     * Accepts the folder only if it is a writable directory and a probe file can be created there
     * or already exists and is writable. Otherwise a toast is shown and the picker stays open.
     */
    @Override
    public final void onSelectDirectory(String path) {
        // Test if we can write to and from that folder.
        File root = new File(path);

        if(!root.isDirectory() || !root.canWrite() || (!root.exists() && !root.mkdirs())) {
            Toast.makeText(this, R.string.toast_write_test_failed, Toast.LENGTH_LONG).show();
            return;
        }

        // A probe file named after the app is created and deleted to confirm writes really
        // succeed. An existing writable file passes too and is kept.
        File probe = new File(root.getAbsolutePath() + File.separator + getString(R.string.app_name));

        try {
            boolean existed = probe.exists();
            // createNewFile runs only when the probe is absent, and a probe created this way is
            // deleted again.
            if ((existed || probe.createNewFile()) &&
                    probe.canWrite()) {
                if (!existed) probe.delete();
            } else {
                Toast.makeText(this, R.string.toast_write_test_failed, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_write_test_failed, Toast.LENGTH_LONG).show();
            return;
        }

        // Saved only after the write test passes. The same key sets the picker's starting folder
        // next time.
        getSharedPreferences("settings", MODE_PRIVATE)
                .edit().putString("downloadDir", path).apply();

        ((TextView) findViewById(R.id.current_folder)).setText(path.substring(path.lastIndexOf('/') + 1, path.length()));

        // Reached only on success; a failed test returns earlier and leaves the picker open for
        // another choice.
        if(folderDialog != null) {
            folderDialog.dismiss();
        }
    }

    @Override
    public final void onCancelChooser() {
        if(folderDialog != null) {
            folderDialog.dismiss();
        }
    }

    /**
     * Picks the highest-scoring prediction and acts only when its score exceeds 10. Names other
     * than swipe_back and swipe_next are ignored.
     */
    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        ArrayList<Prediction> predictions;
        try {
            predictions = gestureLibrary.recognize(gesture);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // We want at least one prediction
        if (predictions.size() > 0) {
            // Starts at 0, so a prediction must score above 0 to be picked. pickedGesture is
            // always set whenever maxScore passes 10.
            double maxScore = 0;
            Prediction pickedGesture = null;
            for (Prediction prediction : predictions) {
                if(prediction.score > maxScore) {
                    maxScore = prediction.score;
                    pickedGesture = prediction;
                }
            }
            if(maxScore > 10) {
                if(pickedGesture.name.equalsIgnoreCase("swipe_back")) {
                    showScreen(currentScreen - 1);
                } else if(pickedGesture.name.equalsIgnoreCase("swipe_next")) {
                    showScreen(currentScreen + 1);
                }
            }

        }
    }

    /**
     * Only the first permission and the first result are read. A grant moves on one page, whether
     * the request came from the permissions page or from the folder page's Snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[],
                                           final int[] grantResults) {
        final boolean granted = grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if(permissions.length > 0) {
            switch (permissions[0]) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    AppSettings.storagePermissionGranted = granted;
                    // Records the current state as a Crashlytics key, on denials as well as
                    // grants.
                    Crashlytics.setBool("PERMISSION_STORAGE", AppSettings.storagePermissionGranted);
                    break;

                default:
                    break;
            }
        }

        if(granted) {
            showScreen(currentScreen + 1);
        }
    }

    /**
     * Runs on every resume, including the first one right after onCreate, which is why authHelper
     * must already be assigned there.
     */
    @Override
    public void onResume() {
        super.onResume();
        authHelper.finishLogin();
    }

    /**
     * Resets the Dropbox helper, stores a "demo" or "none" token, sets the provider's enabled flag
     * to the demo value, and then restores the session with a new listener. During a monkey test
     * run, the preference and provider writes are skipped and the session is dropped directly.
     */
    private void loginDropbox(boolean demo) {
        DropboxHandler dropbox = authHelper;
        OobeLoginListener listener = new OobeLoginListener();
        dropbox.connected = false;
        dropbox.requestConfig = null;
        if (!ActivityManager.isUserAMonkey()) {
            dropbox.prefs.edit().putString("accessToken", demo ? "demo" : "none").apply();
            CloudProviders.saveProviderEnabled("dropbox", demo, dropbox.appContext);
            if (dropbox.session != null) {
                new CloseSessionTask(dropbox).execute(dropbox.session);
            }
        } else {
            dropbox.session = null;
            dropbox.requestConfig = null;
        }
        // The listener is attached before restoreSession so that the outcome reaches this
        // activity.
        dropbox.loginListener = listener;
        dropbox.restoreSession();
    }

    private void loginOneDrive() {
        OneDriveStore drive = CloudProviders.getDriveClient();
        OobeLoginListener listener = new OobeLoginListener();
        // The client is cleared on both paths (after the sign-out, by its callback). If already
        // signed in, the account is signed out first, and the listener is passed on with the
        // sign-out callback.
        if (!drive.loggedIn) {
            drive.client = null;
            CloudProviders.saveProviderEnabled("drive", false, AppHolder.getContext());
            drive.whenReady(listener);
            drive.login();
            return;
        }
        drive.loggedIn = false;
        drive.client.getAuthenticator().logout(new ReconnectCallback(drive, listener));
    }

    /**
     * Reached after a library loads or after the logo skip.
     */
    private void finishOobe() {
        // Detached so that the Dropbox helper no longer calls into this activity once it has
        // finished.
        authHelper.loginListener = null;
        // If the cookie page was never answered, as after the skip, consent is stored as true.
        if(!getSharedPreferences("settings", Context.MODE_PRIVATE).contains("cookieconsent")) {
            ((CalibreBoxApplication) getApplication()).setCookieConsent(true);
        }
        // The oobeDone flag is written before HomeActivity starts.
        getSharedPreferences("settings", MODE_PRIVATE)
                .edit().putBoolean("oobeDone", true).apply();

        if (AppSettings.analyticsEnabled) {
            AppUtils.logSignUpEvent(new SignUpEvent()
                    .putMethod("OOBE")
                    .putSuccess(true));
        }

        ActivityCompat.startActivity(OobeActivity.this,
                new Intent(OobeActivity.this, HomeActivity.class), null);
        // finish removes the wizard from the back stack, so Back from Home does not return here.
        finish();
    }

    // Restores the OOBE controls after loading a library did not succeed.
    void cancelHandover() {
        // The background is left at 0 rather than 0.5.
        backgroundImage.animate().alpha(0.0f).start();
        indicatorLayout.animate().alpha(1.0f).start();
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        indicatorLayout.setVisibility(View.VISIBLE);

        // Applies the same end-of-range button rule as showScreen to the page that is still
        // current.
        if(currentScreen == 0) {
            prevButton.animate().alpha(0.3f).start();
            prevButton.setEnabled(false);
        } else if(currentScreen == lastScreen - 1) {
            nextButton.animate().alpha(0.3f).start();
            nextButton.setEnabled(false);
        } else {
            prevButton.animate().alpha(1.0f).start();
            prevButton.setEnabled(true);

            nextButton.animate().alpha(1.0f).start();
            nextButton.setEnabled(true);
        }

        // Once the handover page has faded out, the page that was current is shown again. Its
        // fade-in also runs the list listener set in the librarySearchRow case, which keeps the
        // page visible because transitioning is false by then.
        final View handover = findViewById(R.id.oobe_screen_handover);
        handover.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                handover.setVisibility(View.GONE);
                screens[currentScreen].setVisibility(View.VISIBLE);
                screens[currentScreen].animate().alpha(1.0f).start();
            }
        }).start();

        if (AppSettings.analyticsEnabled) {
            AppUtils.logSignUpEvent(new SignUpEvent()
                    .putMethod("OOBE")
                    .putSuccess(false));
        }

        // Cleared last, which reopens navigation; the fade listeners above run later and see
        // false.
        transitioning = false;
    }

    /**
     * Serves both Dropbox and OneDrive sign-in, so a failure from either one shows the Dropbox
     * failure Snackbar.
     */
    private class OobeLoginListener implements CloudStorage.ReadyCallback {

        /**
         * Moves on one page from the current page, for example from Dropbox login to OneDrive
         * login.
         */
        public void loginSuccessful() {
            LinearLayout list = findViewById(R.id.oobe_dropbox_lib_list);
            if(list.getChildCount() > 0) {
                list.removeAllViews();
                // A placeholder with the loadingSpinner id replaces the old rows. onResult hides
                // that id before adding rows, so the lookup still finds a view after a second
                // login.
                View v = new View(OobeActivity.this);
                v.setId(R.id.loadingSpinner);
                LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                v.setLayoutParams(params);
                list.addView(v);
            }
            showScreen(currentScreen + 1);
        }

        /**
         * Shared by failed and loginFailed, which both show this Snackbar.
         */
        public void error() {
            Snackbar.make(findViewById(R.id.oobe_screen_dropbox_login),
                    R.string.snackbar_dropbox_login_failed, Snackbar.LENGTH_LONG).show();
        }

        public void failed(Exception reason) {
            error();
        }

        @Override
        public void onReady() {
            loginSuccessful();
        }

        public void loginFailed() {
            error();
        }
    }
}
