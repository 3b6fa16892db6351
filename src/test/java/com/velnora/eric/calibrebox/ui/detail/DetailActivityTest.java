package com.velnora.eric.calibrebox.ui.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.velnora.eric.calibrebox.AppDriver;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.StartApp;
import com.velnora.eric.calibrebox.ui.home.HomeActivity;
import com.velnora.eric.calibrebox.util.BookDownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The book screen (J30, J31, J33 to J36) driven from a card tapped on Home. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @After
    public void tearDown() throws Exception {
        AppDriver.endProcess();
    }

    /** Taps the card at a position of Home's list (sorted by title) and starts the screen it asks for. */
    public static Activity openBook(HomeActivity home, int position) throws Exception {
        RecyclerView list = home.findViewById(R.id.home_bookRecycler);
        list.scrollToPosition(position);
        AppDriver.settle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.bookCardRipple).performClick();
        Activity detail = StartApp.start(shadowOf(home).getNextStartedActivity());
        AppDriver.settle();
        return detail;
    }

    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /** Opens the FAB menu and taps one of its buttons. */
    public static void tapFab(Activity detail, int id) {
        touch(detail.findViewById(R.id.detail_fab_toggle), MotionEvent.ACTION_DOWN);
        touch(detail.findViewById(R.id.detail_fab_toggle), MotionEvent.ACTION_UP);
        AppDriver.settle();
        touch(detail.findViewById(id), MotionEvent.ACTION_DOWN);
        touch(detail.findViewById(id), MotionEvent.ACTION_UP);
        AppDriver.settle();
    }

    /** The user allows the storage access the screen asked for. */
    public static void allowStorage(Activity detail) {
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(detail).getNextStartedActivity(); // the system's permission dialog
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The host runs the service the app started; returns the file it writes. */
    public static File runDownloadService(Activity detail) {
        Intent service = shadowOf(detail.getApplication()).getNextStartedService();
        assertEquals(BookDownloadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BookDownloadService.class, service).create().startCommand(0, 1);
        return new File(service.getStringExtra("localpath"));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        AppDriver.settle();
    }

    static int toolbarColor(Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    /** J30: the details of Pride and Prejudice; reading lists, identifiers and extra details stay hidden unpaid. */
    @Test
    public void showsBook() throws Exception {
        Activity detail = openBook(AppDriver.onboardToHome(), 3);
        assertEquals("Pride and Prejudice", text(detail, R.id.detail_title));
        assertEquals("Jane Austen", text(detail, R.id.detail_author));
        assertEquals("Elizabeth Bennet meets the proud Mr. Darcy.", text(detail, R.id.detail_description));
        assertEquals(5f, ((RatingBar) detail.findViewById(R.id.detail_ratingBar)).getRating(), 0f);
        assertEquals("Published: Jan 28, 1813", text(detail, R.id.detail_date));
        assertEquals("Added: Feb 1, 2023", text(detail, R.id.detail_timestamp));
        ViewGroup cloudRow = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.detail_tags_list)).getChildAt(0);
        assertEquals("Classics", ((TextView) cloudRow.getChildAt(0)).getText().toString());
        assertEquals("Romance", ((TextView) cloudRow.getChildAt(1)).getText().toString());
        assertFalse(visible(detail, R.id.detail_series));
        assertFalse(visible(detail, R.id.detail_badge));
        assertTrue(detail.findViewById(R.id.detail_fab_toggle).isShown());
        // Pro only: last modified, publisher, the "Favourites" reading list, custom columns,
        // identifiers (ISBN, Goodreads) and the format list.
        assertFalse(visible(detail, R.id.detail_custom_columns));
        assertFalse(visible(detail, R.id.detail_identifiers));
        assertFalse(visible(detail, R.id.detail_formatList));
    }

    /** J31: Moby Dick's blue cover colours the toolbar in each mode until "none"; a tap on the cover zooms it. */
    @Test
    public void coverColoursAndZoom() throws Exception {
        Activity detail = openBook(AppDriver.onboardToHome(), 2);
        int themeColor = toolbarColor(detail);
        AppDriver.waitUntil(() -> toolbarColor(detail) != themeColor);
        int muted = toolbarColor(detail);
        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_detail_overflow_color_muted).isChecked());
        int[] modes = {R.id.action_detail_overflow_color_vivid, R.id.action_detail_overflow_color_mono_muted,
            R.id.action_detail_overflow_color_mono_vivid};
        for (int mode : modes) {
            menu(detail, mode);
            assertTrue(menu.findItem(mode).isChecked());
            assertNotEquals(themeColor, toolbarColor(detail));
        }
        assertNotEquals(muted, toolbarColor(detail));
        menu(detail, R.id.action_detail_overflow_color_none);
        assertTrue(menu.findItem(R.id.action_detail_overflow_color_none).isChecked());
        assertEquals(themeColor, toolbarColor(detail));

        touch(detail.findViewById(R.id.detail_bookcover), MotionEvent.ACTION_UP);
        AppDriver.settle();
        assertTrue(visible(detail, R.id.detail_zoom_container));
        touch(detail.findViewById(R.id.detail_zoom_container), MotionEvent.ACTION_DOWN);
        AppDriver.settle();
        assertFalse(visible(detail, R.id.detail_zoom_container));
    }
}
