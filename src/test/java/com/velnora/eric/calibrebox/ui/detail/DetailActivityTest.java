/*
 * Robolectric tests that drive the book detail screen as a user would: each test onboards to Home,
 * taps a card in Home's title-sorted list and checks what the opened screen shows or starts. The
 * public static helpers are shared steps for other tests and must run in this order for a
 * download: tapFab on the download button triggers the storage request, allowStorage answers it,
 * and only then is the service intent waiting for runDownloadService. Loading, colour extraction
 * and downloads finish in the background, so checks follow AppDriver.settle or waitUntil rather
 * than asserting at once.
 */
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The book screen (J30, J31, J33, J34, J36) driven from a card tapped on Home. J35: identifier links
 * are shown only with pro, so unpaid none can be tapped; showsBook checks they stay hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from a new AppDriver process so that no test depends on what an
        // earlier one left behind.
        AppDriver.newProcess();
    }

    /** Taps the card at a position of Home's list (sorted by title) and starts the screen it asks for. */
    public static Activity openBook(HomeActivity home, int position) throws Exception {
        RecyclerView list = home.findViewById(R.id.home_bookRecycler);
        // The adapter fills in the background, so this waits until it holds more items than the
        // position: position 3 needs at least four books.
        AppDriver.waitUntil(() -> list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, hence the
        // scroll and then a second wait for the bound holder.
        AppDriver.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        // The click goes to the card's ripple view, not to itemView.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.bookCardRipple).performClick();
        // Under Robolectric the tap only records the intent Home asked for; StartApp.start builds
        // the detail activity from that intent.
        Activity detail = StartApp.start(shadowOf(home).getNextStartedActivity());
        AppDriver.settle();
        return detail;
    }

    static void touch(View view, int action) {
        // The event's time and meta state are 0 and its point is (1, 1), so it lands just inside
        // the view's top-left corner.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /** Opens the FAB menu and taps one of its buttons. */
    public static void tapFab(Activity detail, int id) {
        // The toggle gets a DOWN and then an UP, going through touch handling rather than
        // performClick.
        touch(detail.findViewById(R.id.detail_fab_toggle), MotionEvent.ACTION_DOWN);
        touch(detail.findViewById(R.id.detail_fab_toggle), MotionEvent.ACTION_UP);
        // Settling lets the menu open so its buttons are shown before they are touched.
        AppDriver.settle();
        touch(detail.findViewById(id), MotionEvent.ACTION_DOWN);
        touch(detail.findViewById(id), MotionEvent.ACTION_UP);
        AppDriver.settle();
    }

    /** The user allows the storage access the screen asked for. */
    public static void allowStorage(Activity detail) {
        // The first requested permission must be write storage, which confirms that the tapped
        // action asked for it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        // Consuming this intent means the next read of started activities gets the screen's own
        // intent, such as the share chooser, instead.
        shadowOf(detail).getNextStartedActivity(); // the system's permission dialog
        // The grant is made before the callback runs, so any permission check inside
        // onRequestPermissionsResult sees storage as allowed.
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The host runs the service the app started; returns the file it writes. */
    public static File runDownloadService(Activity detail) {
        // The next started service must be BookDownloadService.
        Intent service = AppDriver.nextStartedService();
        assertEquals(BookDownloadService.class.getName(), service.getComponent().getClassName());
        // The service is built from the app's own intent and gets one start command (flags 0,
        // start id 1), so it runs with the extras the screen put in.
        Robolectric.buildService(BookDownloadService.class, service).create().startCommand(0, 1);
        // The returned file is the path the app put in the "localpath" extra, so callers can check
        // that exact file.
        return new File(service.getStringExtra("localpath"));
    }

    static String text(Activity activity, int id) {
        // This fails with a ClassCastException if the id is not a TextView.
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
        // This assumes the toolbar background is a plain ColorDrawable; a cover colour or the
        // theme colour is read as an int.
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    /** J30: the details of Pride and Prejudice; reading lists, identifiers and extra details stay hidden unpaid. */
    @Test
    public void showsBook() throws Exception {
        // Home sorts by title (Emma, Frankenstein, Moby Dick, Pride and Prejudice, ...), so
        // position 3 is Pride and Prejudice.
        Activity detail = openBook(AppDriver.onboardToHome(), 3);
        assertEquals("Pride and Prejudice", text(detail, R.id.detail_title));
        assertEquals("Jane Austen", text(detail, R.id.detail_author));
        assertEquals("Elizabeth Bennet meets the proud Mr. Darcy.", text(detail, R.id.detail_description));
        // A delta of 0 requires the rating to be exactly five stars.
        assertEquals(5f, ((RatingBar) detail.findViewById(R.id.detail_ratingBar)).getRating(), 0f);
        assertEquals("Published: Jan 28, 1813", text(detail, R.id.detail_date));
        assertEquals("Added: Feb 1, 2023", text(detail, R.id.detail_timestamp));
        // With the tag cloud on, the tags list holds a row view whose children are the tags, here
        // Classics and then Romance.
        ViewGroup cloudRow = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.detail_tags_list)).getChildAt(0);
        assertEquals("Classics", ((TextView) cloudRow.getChildAt(0)).getText().toString());
        assertEquals("Romance", ((TextView) cloudRow.getChildAt(1)).getText().toString());
        // This book has no series, and there is no local copy, so neither the series line nor the
        // badge is shown.
        assertFalse(visible(detail, R.id.detail_series));
        assertFalse(visible(detail, R.id.detail_badge));
        // isShown also requires every ancestor to be visible, unlike the visible helper, which
        // checks only the view itself.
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
        // Position 2 in title order is Moby Dick.
        Activity detail = openBook(AppDriver.onboardToHome(), 2);
        // The theme's colour; the cover's may already have replaced it on the toolbar.
        android.util.TypedValue primary = new android.util.TypedValue();
        // With resolveRefs true, data holds the final colour int of colorPrimary.
        detail.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        int themeColor = primary.data;
        // The cover's colour arrives in the background; waiting for any change from the theme
        // colour marks that it has been applied.
        AppDriver.waitUntil(() -> toolbarColor(detail) != themeColor);
        // The first applied colour is the muted one, matching the checked menu item below.
        int muted = toolbarColor(detail);
        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_detail_overflow_color_muted).isChecked());
        // Each of the three other modes must change the toolbar from the colour left by the mode
        // before it and must stay different from the theme colour.
        int[] modes = {R.id.action_detail_overflow_color_vivid, R.id.action_detail_overflow_color_mono_muted,
            R.id.action_detail_overflow_color_mono_vivid};
        for (int mode : modes) {
            int before = toolbarColor(detail);
            menu(detail, mode);
            AppDriver.waitUntil(() -> toolbarColor(detail) != before);
            assertTrue(menu.findItem(mode).isChecked());
            assertNotEquals(themeColor, toolbarColor(detail));
        }
        // After vivid, mono muted and mono vivid, the final colour must also differ from the muted
        // one.
        assertNotEquals(muted, toolbarColor(detail));
        menu(detail, R.id.action_detail_overflow_color_none);
        assertTrue(menu.findItem(R.id.action_detail_overflow_color_none).isChecked());
        // "None" is checked without a wait: it puts back the theme colour at once.
        assertEquals(themeColor, toolbarColor(detail));

        // The cover opens its zoom on an UP alone, and a DOWN on the zoom container closes it.
        touch(detail.findViewById(R.id.detail_bookcover), MotionEvent.ACTION_UP);
        AppDriver.settle();
        assertTrue(visible(detail, R.id.detail_zoom_container));
        touch(detail.findViewById(R.id.detail_zoom_container), MotionEvent.ACTION_DOWN);
        AppDriver.settle();
        assertFalse(visible(detail, R.id.detail_zoom_container));
    }

    /** J33: delete the downloaded file; share the file's link; no send-to-Kindle button unpaid. */
    @Test
    public void deleteShareNoKindle() throws Exception {
        // Position 2 in title order is Moby Dick.
        Activity detail = openBook(AppDriver.onboardToHome(), 2);
        tapFab(detail, R.id.detail_fab_download);
        allowStorage(detail);
        File file = runDownloadService(detail);
        // A toast marks that the download finished, and only then are the file and the delete
        // button checked.
        AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(file.exists() && visible(detail, R.id.detail_fab_delete));
        // The check is on the send button's parent container, which is not shown without pro.
        assertFalse(((View) detail.findViewById(R.id.detail_fab_s2k).getParent()).isShown());

        tapFab(detail, R.id.detail_fab_delete);
        // Deleting removes the file from disk, hides the local-copy badge and hides the delete
        // button itself.
        assertFalse(file.exists());
        assertFalse(visible(detail, R.id.detail_badge));
        assertFalse(visible(detail, R.id.detail_fab_delete));

        tapFab(detail, R.id.detail_fab_share);
        // Sharing starts a chooser on the application; the wait covers its background preparation.
        AppDriver.waitUntil(() -> shadowOf(detail.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(detail.getApplication()).getNextStartedActivity();
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Moby Dick", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The cloud stand-in's shared link is the file's own URI.
        assertEquals(new File("stubs/library/Calibre Library/Herman Melville/Moby Dick (3)/Moby Dick - Herman Melville.epub")
                .getAbsoluteFile().toURI().toString(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** J34: the series, author and tag of a book open Home searching for them. */
    @Test
    public void searchFromBook() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        // Position 4 in title order is The Sign of the Four, book 2 of a series.
        Activity detail = openBook(home, 4);
        assertEquals("The Sign of the Four", text(detail, R.id.detail_title));
        assertEquals("Book 2 of Sherlock Holmes", text(detail, R.id.detail_series));
        // Each row pairs with the view at the same index: the author gives a regular search, the
        // first tag a tag search and the series a series search.
        String[][] searches = {{"Arthur Conan Doyle", "regularSearch"}, {"Mystery", "tagSearch"},
            {"Sherlock Holmes", "seriesSearch"}};
        View[] views = {detail.findViewById(R.id.detail_author),
            ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.detail_tags_list)).getChildAt(0)).getChildAt(0),
            detail.findViewById(R.id.detail_series)};
        Intent search = null, author = null;
        for (int i = 0; i < views.length; i++) {
            // performClick returns true only when a click listener is set, so each of the three
            // views must be clickable.
            assertTrue(views[i].performClick());
            search = shadowOf(detail).getNextStartedActivity();
            // The first intent, the author search, is kept to be replayed after the series one.
            if (author == null) author = search;
            assertEquals(HomeActivity.class.getName(), search.getComponent().getClassName());
            assertEquals(Intent.ACTION_SEARCH, search.getAction());
            assertEquals(searches[i][0], search.getStringExtra(SearchManager.QUERY));
            assertEquals(searches[i][1], search.getStringExtra("DetailActivity:searchIntentKind"));
        }
        // The last intent in the loop is the series search.
        home.onNewIntent(search); // Home is on top again (CLEAR_TOP, single top)
        AppDriver.settle();
        assertTrue(AppDriver.shown(home, R.id.snackbar_text));
        assertEquals("Series search turned on", text(home, R.id.snackbar_text));
        RecyclerView list = home.findViewById(R.id.home_bookRecycler);
        // The series has two books, so the list shrinks to two.
        AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // Replaying the author search must open the toolbar's search field, not iconified, with
        // the query in it.
        home.onNewIntent(author); // the query shows in the open search field
        android.widget.SearchView field = (android.widget.SearchView) ((Toolbar) home.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search).getActionView();
        assertTrue(field.isShown() && !field.isIconified());
        assertEquals("Arthur Conan Doyle", field.getQuery().toString());
    }

    /** J36: unpaid, swiping books and the format list are off and the default format asks for pro; the tag cloud toggles for all. */
    @Test
    public void proExtrasGatedTagCloudToggles() throws Exception {
        // Position 3 in title order is Pride and Prejudice.
        Activity detail = openBook(AppDriver.onboardToHome(), 3);
        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_detail_overflow_swipe_books).isEnabled());
        assertFalse(menu.findItem(R.id.action_detail_overflow_formatlist).isEnabled());
        // Choosing a default format without pro shows only a toast, and no fragment such as a
        // picker is added.
        menu(detail, R.id.action_detail_overflow_default_format);
        assertEquals("A default download format needs the pro version.", ShadowToast.getTextOfLatestToast());
        assertTrue(((DetailActivity) detail).getSupportFragmentManager().getFragments().isEmpty());

        // The tag cloud starts checked; one tap turns it off.
        assertTrue(menu.findItem(R.id.action_detail_overflow_tags).isChecked());
        menu(detail, R.id.action_detail_overflow_tags);
        assertFalse(menu.findItem(R.id.action_detail_overflow_tags).isChecked());
        // Without the cloud the tags are direct children of the list, not children of a row as in
        // showsBook.
        ViewGroup tags = detail.findViewById(R.id.detail_tags_list);
        assertEquals("Classics", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("Romance", ((TextView) tags.getChildAt(1)).getText().toString());
        // The read defaults to true, so false proves the choice was written to the "settings"
        // file.
        assertFalse(detail.getSharedPreferences("settings", 0).getBoolean("tagCloud", true));
    }
}
