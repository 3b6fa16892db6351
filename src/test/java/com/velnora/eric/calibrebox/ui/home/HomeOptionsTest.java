/*
 * Robolectric tests of the home screen's options. They cover the list options dialog opened by
 * long-pressing the floating button, the long-press actions on cards, and the drawer's toggle,
 * theme, About and local import rows. They also cover how scrolling, the back key and search
 * behave. Helpers find cards by title among the list's on-screen children, tap drawer rows by
 * their text, fetch dialogs by fragment tag and grant whatever permission the activity last asked
 * for. Several tests build a second HomeActivity to see what persists, and pro-only choices are
 * unlocked by setting AppSettings.isPro.
 */
package com.velnora.eric.calibrebox.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.velnora.eric.calibrebox.AppDriver;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.BookDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J23-J29: list options, long press, drawer toggles, theme, About, local import, back and scroll. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class HomeOptionsTest {

    @org.junit.Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
    }

    private static HomeActivity home() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        // titles reads only laid-out children, so this relies on all seven cards fitting on the
        // tall screen set on the class.
        AppDriver.waitUntil(() -> titles(home).size() == 7);
        // The starting order sorts titles as if a leading The or A were dropped: Sign and Study
        // fall between Pride and Wrecker.
        assertEquals(Arrays.asList("Emma", "Frankenstein", "Moby Dick", "Pride and Prejudice",
                "The Sign of the Four", "A Study in Scarlet", "The Wrecker"), titles(home));
        return home;
    }

    private static RecyclerView list(HomeActivity home) {
        return home.findViewById(R.id.home_bookRecycler);
    }

    /** Titles of the cards on screen, in their order. */
    private static List<String> titles(HomeActivity home) {
        List<String> out = new ArrayList<>();
        RecyclerView list = list(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.list_detail_title)).getText().toString());
        }
        return out;
    }

    private static View card(HomeActivity home, String title) {
        RecyclerView list = list(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (title.equals(((TextView) card.findViewById(R.id.list_detail_title)).getText().toString())) return card;
        }
        // A missing card fails the test with its title instead of returning null.
        throw new AssertionError("no card " + title);
    }

    /** Taps the drawer row showing the text. */
    private static void tapDrawerRow(HomeActivity home, int text) {
        ((androidx.drawerlayout.widget.DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(android.view.Gravity.START);
        AppDriver.settle();
        // The matching text view may have no click listener, so the loop climbs its parents to the
        // first one that has one, which is the row.
        View row = withText(home.findViewById(R.id.drawer), home.getString(text));
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        AppDriver.settle();
    }

    private static View withText(View view, String text) {
        // contentEquals compares characters, so styled text still matches. The search is
        // depth-first and returns the first hit.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static AlertDialog dialog(HomeActivity home, String tag) {
        DialogFragment fragment = (DialogFragment) home.getFragmentManager().findFragmentByTag(tag);
        // Fails with the tag in the message when no fragment was added under that tag.
        assertNotNull(tag + " not shown", fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /** The user allows what the app last asked for. */
    private static void allow(HomeActivity home) {
        // Grants in the shadow application first, so later permission checks pass. Then it
        // delivers the callback with every requested permission granted, under the request's own
        // code.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AppDriver.settle();
    }

    /** FAB long press opens the list options; the user picks a long-press action and saves. */
    private static AlertDialog listOptions(HomeActivity home) {
        home.findViewById(R.id.home_fab).performLongClick();
        AppDriver.settle();
        return dialog(home, "listOptionsDialog");
    }

    /**
     * action is a spinner position, not a stored mode. The two differ once pro adds an entry to
     * the list.
     */
    private static void setLongPress(HomeActivity home, int action) {
        AlertDialog dialog = listOptions(home);
        ((CheckBox) dialog.findViewById(R.id.enable_long_click)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.long_click_actions_spinner)).setSelection(action);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    @Test
    public void listOptionsSetColumnsAndHighlightedReadingList() throws Exception {
        HomeActivity home = home();
        AlertDialog dialog = listOptions(home);
        // The dialog starts on four columns.
        assertEquals("4 columns", ((Spinner) dialog.findViewById(R.id.grid_cols_spinner)).getSelectedItem());
        ((Spinner) dialog.findViewById(R.id.grid_cols_spinner)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.highlight_readinglist_check)).setChecked(true);
        Spinner lists = dialog.findViewById(R.id.highlight_readinglist_spinner);
        assertEquals("To read", lists.getSelectedItem()); // the library's default list
        lists.setSelection(((android.widget.ArrayAdapter<String>) lists.getAdapter()).getPosition("Favourites"));
        Spinner actions = dialog.findViewById(R.id.long_click_actions_spinner);
        // Unpaid, the action list has no Send to Kindle entry, so getPosition returns -1.
        assertEquals(-1, ((android.widget.ArrayAdapter<String>) actions.getAdapter()).getPosition("Send to Kindle"));
        ((CheckBox) dialog.findViewById(R.id.enable_long_click)).setChecked(true);
        actions.setSelection(6); // Share, stored as mode 7 either way
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals(7, ListOptionsDialog.getLongClickActionMode(home));
        AppSettings.isPro = true; // as a passed licence check sets it
        // Reopened under pro, stored mode 7 still shows as Share, although position 6 now holds
        // Send to Kindle. So the spinner is set from the mode, not from the saved position.
        actions = listOptions(home).findViewById(R.id.long_click_actions_spinner);
        assertEquals("Share", actions.getSelectedItem());
        assertEquals("Send to Kindle", actions.getItemAtPosition(6));
        actions.setSelection(6);
        dialog(home, "listOptionsDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // Picking position 6 now stores mode 6, which is Send to Kindle.
        assertEquals(6, ListOptionsDialog.getLongClickActionMode(home));

        home.findViewById(R.id.home_fab).performClick();
        AppDriver.settle();
        // After the floating button's panel and button_hero, the grid has three spans, from the
        // column choice made at position 1.
        AppDriver.click(home, R.id.button_hero);
        assertEquals(3, ((StaggeredGridLayoutManager) list(home).getLayoutManager()).getSpanCount());
        // Emma isn't on Favourites, so its colour is the plain one every other card is compared
        // with.
        int plain = ((CardView) card(home, "Emma")).getCardBackgroundColor().getDefaultColor();
        List<String> highlighted = new ArrayList<>();
        for (String title : titles(home)) {
            if (((CardView) card(home, title)).getCardBackgroundColor().getDefaultColor() != plain) highlighted.add(title);
        }
        // Only the Favourites books differ, so the highlighted list is Favourites and not the
        // default To read.
        assertEquals(Arrays.asList("Pride and Prejudice", "The Sign of the Four"), highlighted);
    }

    @Test
    public void longPressOnCardDownloadsTheBook() throws Exception {
        HomeActivity home = home();
        setLongPress(home, 0); // Download
        card(home, "Moby Dick").findViewById(R.id.bookCardRipple).performLongClick();
        AppDriver.settle();
        allow(home); // storage
        // The download goes to a started service. Its extras carry the title and a local path
        // named title, dash, author, with the format's extension.
        Intent started = AppDriver.nextStartedService();
        assertEquals(BookDownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals("Moby Dick", started.getStringExtra("title"));
        assertTrue(started.getStringExtra("localpath").endsWith("/Moby Dick - Herman Melville.epub"));
    }

    @Test
    public void longPressDeleteWithoutLocalFilesSaysSo() throws Exception {
        HomeActivity home = home();
        // With storage granted up front the app may not ask at all, so allow runs only if a
        // request was made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setLongPress(home, 4); // Delete
        card(home, "Emma").findViewById(R.id.bookCardRipple).performLongClick();
        AppDriver.settle();
        if (shadowOf(home).getLastRequestedPermission() != null) allow(home);
        // Nothing of Emma is downloaded, so the delete action finds no files and says so.
        assertTrue(shownText(home, home.getString(R.string.snackbar_no_files_to_delete)));
    }

    private static boolean shownText(HomeActivity home, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects every view under the window whose text contains the given
        // text, ignoring case.
        home.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static int icon(HomeActivity home, int id) {
        // Reads through the shadow the resource id the shown drawable was loaded from, so icons
        // are compared by resource.
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void drawerTogglesAreKept() throws Exception {
        HomeActivity home = home();
        int[] rows = {R.string.drawer_search_tags, R.string.drawer_search_series, R.string.drawer_search_summary,
                R.string.drawer_search_ayt, R.string.drawer_auto_suggest, R.string.drawer_pull_to_refresh};
        // One tap on each of the six rows flips its setting. Pull to refresh ends up off, so the
        // swipe layout is disabled.
        for (int row : rows) tapDrawerRow(home, row);
        assertFalse(home.findViewById(R.id.home_swiperefresh).isEnabled());

        // Built with no saved state, the new activity has to read the toggles from where they were
        // stored: the first three now ticked, the last three blank.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppDriver.settle();
        int on = R.drawable.ic_check_box_grey600_24dp, off = R.drawable.ic_check_box_outline_blank_grey600_24dp;
        assertEquals(on, icon(again, R.id.drawer_searchTags_icon));
        assertEquals(on, icon(again, R.id.drawer_searchSeries_icon));
        assertEquals(on, icon(again, R.id.drawer_searchSummary_icon));
        assertEquals(off, icon(again, R.id.drawer_searchAYT_icon));
        assertEquals(off, icon(again, R.id.drawer_autoSuggest_icon));
        assertEquals(off, icon(again, R.id.drawer_pullToRefresh_icon));
        assertFalse(again.findViewById(R.id.home_swiperefresh).isEnabled());
    }

    @Test
    public void themePickerNightWithAutomaticDayFromSunTimes() throws Exception {
        HomeActivity home = home();
        // The device was last placed where the sun is high now.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The current hour in UTC: whole hours since the epoch, modulo 24.
        long utcHour = (System.currentTimeMillis() / 3600000L) % 24;
        here.setLatitude(0);
        // Puts the device where the sun is highest now, at 15 degrees per hour away from noon;
        // adding 540 keeps the remainder non-negative before the shift into -180 to 180. For
        // example, at 18 UTC this gives ((12 - 18) * 15 + 540) % 360 - 180 = -90.
        here.setLongitude(((12 - utcHour) * 15 + 540) % 360 - 180);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS and gives it this fix as its last known location, for the theme dialog to
        // work out sun times from.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        tapDrawerRow(home, R.string.drawer_theme);
        AlertDialog dialog = dialog(home, "themePicker");
        ((Spinner) dialog.findViewById(R.id.themeSpinner)).setSelection(1); // Teal
        ((CheckBox) dialog.findViewById(R.id.themeNightmode)).setChecked(true);
        CheckBox automatic = dialog.findViewById(R.id.themeNightmodeAutomaticCheck);
        automatic.setChecked(true);
        assertFalse(automatic.isChecked()); // first the location permission
        allow(home);
        // With the permission granted, a second tick stays, and the day-start text is filled in.
        automatic.setChecked(true);
        String dayStart = ((TextView) dialog.findViewById(R.id.themeAutomaticDescDay)).getText().toString();
        assertTrue(dayStart, dayStart.matches("Day starts at \\d.*"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();

        // Teal's night style was picked; at midday the day style shows: light background.
        HomeActivity shown = (HomeActivity) com.velnora.eric.calibrebox.util.AppHolder.getCurrentActivity();
        TypedValue background = new TypedValue();
        shown.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(shown.getColor(R.color.day_background), background.data);
        TypedValue primary = new TypedValue();
        shown.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(shown.getColor(R.color.teal_primary), primary.data);
    }

    @Test
    public void aboutDialogWithLegalDialog() throws Exception {
        HomeActivity home = home();
        tapDrawerRow(home, R.string.drawer_about);
        AlertDialog about = dialog(home, "aboutDialog");
        String info = ((TextView) about.findViewById(R.id.about_appinfo)).getText().toString();
        assertTrue(info, info.contains("Version 2.6.2 (56)") && info.contains("Licence: free"));
        assertTrue(((TextView) about.findViewById(R.id.about_libs_text)).getText().toString().contains("Picasso"));
        CheckBox cookies = about.findViewById(R.id.about_cookiechoice);
        // Cookie consent starts ticked. One click unticks it and writes false at once; the read's
        // default of true shows the value was stored.
        assertTrue(cookies.isChecked());
        cookies.performClick();
        assertFalse(home.getSharedPreferences("settings", 0).getBoolean("cookieconsent", true));
        // The negative button opens the licence dialog under the licenseDialog tag.
        about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle();
        assertNotNull(home.getFragmentManager().findFragmentByTag("licenseDialog"));
    }

    @Test
    public void importLocalBooksFromTheDownloadFolder() throws Exception {
        HomeActivity home = home();
        // The download folder comes from the settings preferences. Without that key, getString
        // returns null and the File constructor throws. mkdirs covers a folder that doesn't exist
        // yet.
        File folder = new File(home.getSharedPreferences("settings", 0).getString("downloadDir", null));
        folder.mkdirs();
        // Two book files from the stub library are copied in under their library names, along with
        // a text file that isn't a book.
        File library = new File("stubs/library/Calibre Library");
        Files.copy(new File(library, "Herman Melville/Moby Dick (3)/Moby Dick - Herman Melville.epub").toPath(),
                new File(folder, "Moby Dick - Herman Melville.epub").toPath());
        Files.copy(new File(library, "Mary Shelley/Frankenstein (6)/Frankenstein - Mary Shelley.pdf").toPath(),
                new File(folder, "Frankenstein - Mary Shelley.pdf").toPath());
        new File(folder, "notes.txt").createNewFile();

        tapDrawerRow(home, R.string.drawer_import_local);
        if (shadowOf(home).getLastRequestedPermission() != null) allow(home);
        // Only the epub and the pdf count; the notes file is not among the two found.
        AppDriver.waitUntil(() -> shownText(home, "2 downloaded books found"));
        List<String> badged = new ArrayList<>();
        for (String title : titles(home)) {
            if (card(home, title).findViewById(R.id.recycler_detail_badge).getVisibility() == View.VISIBLE) badged.add(title);
        }
        // Badges mark the imported books, listed in the order they appear on screen.
        assertEquals(Arrays.asList("Frankenstein", "Moby Dick"), badged);
    }

    private static android.widget.SearchView searchBox(HomeActivity home) {
        androidx.appcompat.widget.Toolbar toolbar = home.findViewById(R.id.toolbar);
        return (android.widget.SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * A short screen, overriding the class's tall one, so the list has room to scroll.
     */
    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void scrollHidesToolbarsAndBackClosesPanelDrawerSearchInTurn() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        AppDriver.waitUntil(() -> list(home).getChildCount() > 0);
        // Three scrolls of 100 pixels down hide both toolbars, and three back up show them again.
        for (int i = 0; i < 3; i++) list(home).scrollBy(0, 100);
        AppDriver.settle();
        assertFalse(AppDriver.shown(home, R.id.bottomToolbar));
        assertFalse(AppDriver.shown(home, R.id.toolbar));
        for (int i = 0; i < 3; i++) list(home).scrollBy(0, -100);
        AppDriver.settle();
        assertTrue(AppDriver.shown(home, R.id.bottomToolbar));
        assertTrue(AppDriver.shown(home, R.id.toolbar));

        // The first back closes the panel the floating button opened, without leaving the
        // activity.
        home.findViewById(R.id.home_fab).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.shown(home, R.id.home_toggleLayout));
        home.onBackPressed();
        AppDriver.settle();
        assertFalse(AppDriver.shown(home, R.id.home_toggleLayout));

        androidx.drawerlayout.widget.DrawerLayout drawer = home.findViewById(R.id.drawer);
        // Opened without animation, so the drawer is open at once for the check.
        drawer.openDrawer(android.view.Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));
        home.onBackPressed();
        // No frames are drawn here: computeScroll, as each frame calls it, moves the closing drawer.
        AppDriver.waitUntil(() -> { drawer.computeScroll(); return !drawer.isDrawerOpen(android.view.Gravity.START); });

        android.widget.SearchView search = BookListTest.searchView(home);
        BookListTest.type(search, "the");
        // Only titles containing the typed text stay listed.
        AppDriver.waitUntil(() -> titles(home).equals(Arrays.asList("The Sign of the Four", "The Wrecker")));
        home.onBackPressed();
        AppDriver.settle();
        assertTrue(search.isIconified());
        // The adapter's count is checked instead of the children, because the short screen can't
        // show all seven cards.
        AppDriver.waitUntil(() -> list(home).getAdapter().getItemCount() == 7);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        // Once nothing is left open, back finishes the activity.
        assertTrue(home.isFinishing());
    }

    @Test
    public void searchReturnsAfterABook() throws Exception {
        HomeActivity home = home();
        BookListTest.type(BookListTest.searchView(home), "the");
        AppDriver.waitUntil(() -> titles(home).equals(Arrays.asList("The Sign of the Four", "The Wrecker")));
        // Tapping the card starts the book's activity, whose extra carries 7, the id of The
        // Wrecker.
        card(home, "The Wrecker").findViewById(R.id.bookCardRipple).performClick();
        Intent book = shadowOf(home).getNextStartedActivity();
        assertEquals(7, book.getIntExtra("DetailActivity:bookId", 0));

        // The book's screen is left; meanwhile the system ended the list's screen: it is made again.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The search view belongs to the toolbar menu, so it is polled for along with the two
        // results.
        AppDriver.waitUntil(() -> searchBox(again) != null && titles(again).size() == 2);
        assertEquals("the", searchBox(again).getQuery().toString());
        // The search field is open, not collapsed to its icon.
        assertTrue(BookListTest.field(searchBox(again)).isShown());
        assertEquals(Arrays.asList("The Sign of the Four", "The Wrecker"), titles(again));
    }
}
