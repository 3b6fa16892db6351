/*
 * Drives the onboarding activity that the app's start opens, and the Home screen reached from it,
 * through taps, swipes and the system's replies. Each test begins in a fresh process with Google
 * Play set up and the launcher's activity on screen. Helpers locate the visible screen by its
 * index in SCREENS, walk forward with the next button, answer the storage permission request,
 * steer the folder chooser dialog and find rows and texts in view trees. Preference checks read
 * the activity's settings file, with defaults chosen opposite to the expected value so that a
 * missing key fails.
 */
package com.velnora.eric.calibrebox.ui;

import static com.velnora.eric.calibrebox.AppDriver.click;
import static com.velnora.eric.calibrebox.AppDriver.settle;
import static com.velnora.eric.calibrebox.AppDriver.shown;
import static com.velnora.eric.calibrebox.AppDriver.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.android.AuthActivity;
import com.velnora.eric.calibrebox.AppDriver;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.StartApp;
import com.velnora.eric.calibrebox.ui.home.HomeActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Onboarding from the app's start (J2-J8), and the Home drawer's cookie and folder settings. */
@RunWith(RobolectricTestRunner.class)
public class OobeActivityTest {

    /**
     * Screens in the order the next button walks them; screen() returns an index into this array,
     * and its eight entries match the indicator dots while storage is not yet granted.
     */
    private static final int[] SCREENS = {R.id.oobe_screen_hello, R.id.oobe_screen_cookies,
            R.id.oobe_screen_permisions, R.id.oobe_screen_choose_folder, R.id.oobe_screen_settings,
            R.id.oobe_screen_dropbox_login, R.id.oobe_screen_onedrive_login, R.id.oobe_screen_dropbox_lib};

    /**
     * The activity that launch returned in setUp; tests act on it until they follow it to Home.
     */
    private Activity oobe;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
        StartApp.setUpHost();
        oobe = StartApp.launch();
        settle();
    }

    /**
     * Mode 0 is MODE_PRIVATE; the activity writes its choices to this file.
     */
    private SharedPreferences prefs() {
        return oobe.getSharedPreferences("settings", 0);
    }

    /**
     * Returns the first index whose screen shown() accepts, meaning visible with alpha above one
     * half, or -1 when none is.
     */
    private int screen() {
        for (int i = 0; i < SCREENS.length; i++) {
            if (shown(oobe, SCREENS[i])) return i;
        }
        return -1;
    }

    /**
     * Only moves forward, so the target must lie ahead; each click settles for two seconds.
     */
    private void goTo(int screenId) {
        while (!shown(oobe, screenId)) {
            click(oobe, R.id.oobe_next);
        }
    }

    /** A finger drawn across the gesture overlay at mid height. */
    private void swipe(float fromX, float toX) {
        View overlay = oobe.findViewById(R.id.oobe_gestureOverlayView);
        // Moves are interpolated in ten equal steps 20 ms apart, with the release at 220 ms; from
        // 20 to 120 the finger passes 30, 40 and so on up to 120.
        float y = overlay.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, y, 0));
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, y, 0));
        settle();
    }

    /** The system's answer to the storage permission request the activity made. */
    private static void grantStorage(Activity activity) {
        // The request must be for write storage alone; granting it on the application makes later
        // permission checks pass, and the result callback is called by hand in place of the system
        // dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
    }

    /** In the directory chooser shown, opens the named subfolder (or the parent for ".."). */
    private static void openFolder(Dialog chooser, String name) {
        // The up button stands for the parent; otherwise the list item equal to name is clicked,
        // and an unknown name fails the test.
        if (name.equals("..")) {
            chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnNavUp).performClick();
            return;
        }
        ListView list = chooser.findViewById(net.rdrei.android.dirchooser.R.id.directoryList);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    private static String chosenFolder(Dialog chooser) {
        return ((TextView) chooser.findViewById(net.rdrei.android.dirchooser.R.id.txtvSelectedFolder)).getText().toString();
    }

    @Test
    public void walksTheScreens() {
        // The dots show progress: at step i, dot i is fully opaque and the next one is at half
        // alpha.
        LinearLayout dots = oobe.findViewById(R.id.oobe_indicator);
        assertEquals(SCREENS.length, dots.getChildCount());
        for (int i = 0; i < SCREENS.length; i++) {
            assertEquals(i, screen());
            assertEquals(1f, dots.getChildAt(i).getAlpha(), 0.01f);
            if (i + 1 < SCREENS.length) {
                assertEquals(0.5f, dots.getChildAt(i + 1).getAlpha(), 0.01f);
                click(oobe, R.id.oobe_next);
            }
        }
        // On the last screen next is disabled; prev and the two swipes then move from 7 to 6, back
        // to 5 with a left-to-right stroke, and forward to 6 again.
        assertFalse(oobe.findViewById(R.id.oobe_next).isEnabled());
        click(oobe, R.id.oobe_prev);
        assertEquals(6, screen());
        // The strokes keep 20 pixels from each edge of the overlay.
        int width = oobe.findViewById(R.id.oobe_gestureOverlayView).getWidth();
        swipe(20, width - 20);
        assertEquals(5, screen());
        swipe(width - 20, 20);
        assertEquals(6, screen());
    }

    @Test
    public void sevenLogoTapsSkipToHome() throws Exception {
        oobe.onWindowFocusChanged(true);
        settle();
        View logo = oobe.findViewById(R.id.oobe_hello_icon);
        assertTrue(logo.isShown());
        // Six taps leave the skip toast formatted with 1; the seventh marks onboarding done and
        // hands on to Home.
        for (int i = 0; i < 6; i++) {
            logo.performClick();
        }
        assertEquals(oobe.getString(R.string.oobe_skip_toast, 1), ShadowToast.getTextOfLatestToast());
        logo.performClick();
        assertTrue(prefs().getBoolean("oobeDone", false));
        assertTrue(StartApp.follow(oobe) instanceof HomeActivity);
    }

    @Test
    public void cookieAnswerIsStored() throws Exception {
        goTo(R.id.oobe_screen_cookies);
        click(oobe, R.id.oobe_cookie_deny);
        // Denying stores false and moves on to the permissions screen, index 2.
        assertFalse(prefs().getBoolean("cookieconsent", true));
        assertEquals(2, screen());
        click(oobe, R.id.oobe_prev);
        click(oobe, R.id.oobe_cookie_accept);
        assertTrue(prefs().getBoolean("cookieconsent", false));

        // The About dialog on Home shows the answer and changes it.
        View logo = oobe.findViewById(R.id.oobe_hello_icon);
        for (int i = 0; i < 7; i++) {
            logo.performClick();
        }
        HomeActivity home = (HomeActivity) StartApp.follow(oobe);
        // The toolbar's home item opens the drawer that holds the About row.
        shadowOf(home).clickMenuItem(android.R.id.home);
        settle();
        // findText also searches views not yet shown, so the About row is found while the drawer
        // opens.
        findText(home.getWindow().getDecorView(), home.getString(R.string.drawer_about)).performClick();
        settle();
        // The dialog's box starts checked from the stored acceptance, and unchecking it stores
        // false.
        CheckBox consent = ShadowDialog.getLatestDialog().findViewById(R.id.about_cookiechoice);
        assertTrue(consent.isChecked());
        consent.performClick();
        assertFalse(prefs().getBoolean("cookieconsent", true));
    }

    @Test
    public void downloadFolderChosenAfterStorageAsked() throws Exception {
        goTo(R.id.oobe_screen_permisions);
        click(oobe, R.id.oobe_permissions_button);
        // Granting moves the onboarding on to the folder screen, index 3.
        grantStorage(oobe);
        assertEquals(3, screen());
        click(oobe, R.id.oobe_folder_button);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The path the chooser starts in; confirming it unchanged must store exactly this path.
        String folder = chosenFolder(chooser);
        // A file of the user's named like the app's probe file stays.
        java.io.File own = new java.io.File(folder, oobe.getString(R.string.app_name));
        assertTrue(own.createNewFile());
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        settle();
        // Deleting succeeds only if the confirm step left the file in place.
        assertTrue(own.delete());
        assertEquals(folder, prefs().getString("downloadDir", null));
        // The label shows only the folder's last path segment.
        assertEquals(new java.io.File(folder).getName(), ((TextView) oobe.findViewById(R.id.current_folder)).getText().toString());
        assertFalse(chooser.isShowing());
    }

    @Test
    public void homeDrawerFolderTestedAndFilesMoved() throws Exception {
        // Seven logo taps skip onboarding straight to Home.
        View logo = oobe.findViewById(R.id.oobe_hello_icon);
        for (int i = 0; i < 7; i++) {
            logo.performClick();
        }
        HomeActivity home = (HomeActivity) StartApp.follow(oobe);
        shadowOf(home).clickMenuItem(android.R.id.home);
        settle();
        ((View) home.findViewById(R.id.current_folder).getParent()).performClick();
        grantStorage(home);
        Dialog chooser = ShadowDialog.getLatestDialog();
        while (!chosenFolder(chooser).equals("/")) {
            openFolder(chooser, "..");
        }
        // No file can be created under the host's /proc, so confirming is refused with the
        // write-test toast, and the dialog is then cancelled.
        openFolder(chooser, "proc");
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        assertEquals(home.getString(R.string.toast_write_test_failed), ShadowToast.getTextOfLatestToast());
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnCancel).performClick();

        ((View) home.findViewById(R.id.current_folder).getParent()).performClick();
        settle();
        chooser = ShadowDialog.getLatestDialog();
        openFolder(chooser, "..");
        // One level above the starting folder, with a file of the probe's name placed there before
        // confirming.
        java.io.File own = new java.io.File(chosenFolder(chooser), home.getString(R.string.app_name));
        assertTrue(own.createNewFile());
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        assertTrue(own.delete());
        // That parent is named external-files; the moved-folder snackbar, formatted with 0,
        // appears later and so is waited for.
        assertEquals("external-files", ((TextView) home.findViewById(R.id.current_folder)).getText().toString());
        final View root = home.getWindow().getDecorView();
        waitUntil(() -> findText(root, home.getString(R.string.snackbar_local_folder_moved, 0)) != null);
    }

    @Test
    public void settingsRowsToggle() {
        goTo(R.id.oobe_screen_settings);
        // The first settings row is tied to pullToRefresh, on by default; a tap turns it off and
        // swaps its icon to the empty box.
        ViewGroup row = (ViewGroup) ((ViewGroup) oobe.findViewById(R.id.oobe_settings_list)).getChildAt(0);
        assertTrue(prefs().getBoolean("pullToRefresh", false));
        row.performClick();
        assertFalse(prefs().getBoolean("pullToRefresh", true));
        assertEquals(R.drawable.ic_check_box_outline_blank_grey600_24dp,
                shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dropboxLinked() {
        goTo(R.id.oobe_screen_dropbox_login);
        // The real login button opens the Dropbox sign-in activity; the demo button links the
        // account and moves on to the OneDrive screen, index 6.
        click(oobe, R.id.oobe_dropbox_login_button);
        assertEquals(AuthActivity.class.getName(),
                shadowOf(oobe.getApplication()).getNextStartedActivity().getComponent().getClassName());
        click(oobe, R.id.oobe_dropbox_login_button_demo);
        assertEquals(6, screen());
        assertTrue(prefs().getString("providers", "").contains("dropbox"));
    }

    @Test
    public void oneDriveLinked() {
        goTo(R.id.oobe_screen_onedrive_login);
        // Linking OneDrive moves on to the library list, index 7, and records drive among the
        // providers.
        click(oobe, R.id.oobe_onedrive_login_button);
        assertEquals(7, screen());
        assertTrue(prefs().getString("providers", "").contains("drive"));
    }

    @Test
    public void firstLibraryDownloadedAndOpened() throws Exception {
        // The account holds a second library, whose metadata.db is gone once it is listed.
        File account = temp.newFolder("account");
        // Both libraries hold the same metadata.db, copied from stubs/library.
        for (String library : new String[]{"Calibre Library", "Gone Library"}) {
            new File(account, library).mkdir();
            Files.copy(Paths.get("stubs/library/Calibre Library/metadata.db"), new File(account, library + "/metadata.db").toPath());
        }
        // Both providers serve this folder, so each library is listed once per provider.
        System.setProperty("localcloud.dropbox", account.getPath());
        System.setProperty("localcloud.onedrive", account.getPath());
        goTo(R.id.oobe_screen_dropbox_login);
        click(oobe, R.id.oobe_dropbox_login_button_demo);
        click(oobe, R.id.oobe_onedrive_login_button);
        final ViewGroup list = oobe.findViewById(R.id.oobe_dropbox_lib_list);
        // Two libraries under two providers give four rows, with two distinct icons among them.
        waitUntil(() -> rows(list).size() == 4);
        java.util.Set<Integer> icons = new java.util.HashSet<>();
        for (View row : rows(list)) {
            icons.add(shadowOf(((ImageView) row.findViewById(R.id.add_library_icon)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(2, icons.size());
        // Deleted after listing, so opening this library must fail and leave the list screen
        // without the handover.
        assertTrue(new File(account, "Gone Library/metadata.db").delete());
        // row() picks the first row with that name, so only one provider's copy is opened.
        row(list, "Gone Library").performClick();
        // Waits for the activity's transitioning flag to clear before checking which screen is
        // shown.
        waitUntil(() -> !((OobeActivity) oobe).transitioning);
        settle();
        assertTrue(shown(oobe, R.id.oobe_screen_dropbox_lib));
        assertFalse(shown(oobe, R.id.oobe_screen_handover));
        row(list, "Calibre Library").performClick();
        // After the handover the progress bar is determinate, onboarding is marked done, and Home
        // lists the library's seven books under its name.
        final ProgressBar progress = oobe.findViewById(R.id.oobe_handover_progress);
        waitUntil(oobe::isFinishing);
        settle();
        assertTrue(shown(oobe, R.id.oobe_screen_handover));
        assertFalse(progress.isIndeterminate());
        assertTrue(prefs().getBoolean("oobeDone", false));
        HomeActivity home = (HomeActivity) StartApp.follow(oobe);
        RecyclerView books = home.findViewById(R.id.home_bookRecycler);
        waitUntil(() -> books.getAdapter().getItemCount() == 7);
        assertEquals("Calibre Library", ((TextView) home.findViewById(R.id.current_db_name)).getText().toString());
    }

    /** The view showing the text, shown or not (a closed drawer's row, a snackbar). */
    private static View findText(View view, String text) {
        // Depth first over the whole tree, shown or not; contentEquals compares styled text by its
        // characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The first row whose folder name matches; otherwise the test fails.
     */
    private static View row(ViewGroup list, String name) {
        for (View row : rows(list)) {
            if (name.equals(((TextView) row.findViewById(R.id.folderName)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Only direct children with the row id count; any other child of the list is skipped.
     */
    private static List<View> rows(ViewGroup list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getId() == R.id.librarySearchRow) rows.add(list.getChildAt(i));
        }
        return rows;
    }
}
