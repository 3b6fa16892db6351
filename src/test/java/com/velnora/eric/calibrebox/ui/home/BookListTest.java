/*
 * Robolectric tests of Home's book list on the sample library, run on a tall w360dp-h1600dp screen
 * so all seven cards are laid out at once and can be read without scrolling. The helpers read the
 * titles of attached cards, wait for background queries to show an expected list, search the view
 * tree by text or class, and drive the toolbar's SearchView and its suggestion drop-down. The
 * SystemSearch shadow builds searchable info from the manifest, which the search test needs for
 * its suggestions to be queried.
 */
package com.velnora.eric.calibrebox.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.velnora.eric.calibrebox.AppDriver;
import com.velnora.eric.calibrebox.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSearchManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J17 the four layouts and the local-copy badges, J19 search, on the sample library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class BookListTest {

    /**
     * The order is that of sorting without a leading "The" or "A": Sign, Study, Wrecker.
     */
    static final String[] BY_TITLE = {"Emma", "Frankenstein", "Moby Dick",
            "Pride and Prejudice", "The Sign of the Four", "A Study in Scarlet", "The Wrecker"};

    @Before
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    /** The titles of the cards shown, top to bottom; null for a card without a title (cover grid). */
    static List<String> titles(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.home_bookRecycler);
        List<String> titles = new ArrayList<>();
        // Only attached child views are read, so a card scrolled off screen is not in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.list_detail_title);
            // A card with no title view adds null, which lets a cover grid be checked as a list of
            // nulls.
            titles.add(title == null ? null : title.getText().toString());
        }
        return titles;
    }

    /** Waits for the list to show these titles (the queries run in the background). */
    static void shows(HomeActivity home, String... expected) {
        List<String> titles = Arrays.asList(expected);
        try {
            // The list is compared in order, so the right titles in a different order keep
            // waiting.
            AppDriver.waitUntil(() -> titles.equals(titles(home)));
        } catch (AssertionError e) {
            // If the wait fails with an AssertionError, assertEquals runs again to give a message
            // that shows both the expected and the actual titles.
            assertEquals(titles, titles(home));
        }
    }

    static View withText(View view, String text) {
        // The search is depth-first in child order, returns the first matching TextView, and
        // returns null when none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void pickLayout(HomeActivity home, int button) {
        AppDriver.click(home, R.id.home_fab);
        // The FAB opens the layout panel, and the panel must be shown before its button is
        // clicked.
        assertTrue(AppDriver.shown(home, R.id.home_toggleLayout));
        AppDriver.click(home, button);
    }

    @Test
    public void fourLayoutsFromTheFabPanelAndLocalBadges() throws Exception {
        // A copy of Emma sits in the download folder.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs makes sure the public download folder exists before the one-byte file is written.
        downloads.mkdirs();
        // The file name is title and author, which is what the import is expected to match against
        // Emma.
        Files.write(new File(downloads, "Emma - Jane Austen.epub").toPath(), new byte[]{1});
        HomeActivity home = AppDriver.onboardToHome();
        RecyclerView list = home.findViewById(R.id.home_bookRecycler);

        shows(home, BY_TITLE); // concise, the default
        // Import local books (drawer), allowing the storage permission it asks for.
        ((DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(Gravity.START);
        withText(home.findViewById(R.id.drawer), home.getString(R.string.drawer_import_local)).performClick();
        // The permission result is delivered straight to Home, as if the user had allowed the
        // import's request.
        home.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The first card is Emma, which gets the badge; the second, Frankenstein, has no local
        // copy and stays GONE.
        View emma = list.getChildAt(0).findViewById(R.id.recycler_detail_badge);
        AppDriver.waitUntil(emma::isShown);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.recycler_detail_badge).getVisibility());

        pickLayout(home, R.id.button_cover);
        // The cover grid uses four columns, and its cards have no title view, so titles come back
        // as seven nulls.
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        shows(home, null, null, null, null, null, null, null);
        assertTrue(list.getChildAt(0).findViewById(R.id.recycler_detail_badge).isShown());

        pickLayout(home, R.id.button_blurb);
        shows(home, BY_TITLE);
        assertEquals("A young matchmaker in Highbury meddles in the lives of her friends.",
                ((TextView) list.getChildAt(0).findViewById(R.id.list_detail_blurb)).getText().toString().trim());

        pickLayout(home, R.id.button_hero);
        assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);
        AppDriver.settle();
        // A staggered grid may place cards in a different order from top to bottom, so this checks
        // only that all titles are present.
        assertTrue(titles(home).containsAll(Arrays.asList(BY_TITLE)));
        for (int id : new int[]{R.id.recycler_detail_bookcover, R.id.list_detail_title, R.id.list_detail_author,
                R.id.list_detail_blurb}) { // a hero card shows its cover and its text
            View view = list.getChildAt(0).findViewById(id);
            assertTrue(view.isShown() && view.getWidth() > 0);
        }
        // The read defaults to 1, so 3 proves the hero layout was saved.
        assertEquals(3, home.getSharedPreferences("settings", 0).getInt("listLayout", 1));
    }

    /** One tap on Search in the toolbar opens the field. */
    static SearchView searchView(HomeActivity home) {
        SearchView search = find(home.findViewById(R.id.toolbar), SearchView.class);
        // search_button is the framework's own id inside SearchView, looked up in the "android"
        // package.
        search.findViewById(home.getResources().getIdentifier("search_button", "id", "android")).performClick();
        assertTrue(field(search).isShown());
        return search;
    }

    static AutoCompleteTextView field(SearchView search) {
        return search.findViewById(search.getResources().getIdentifier("search_src_text", "id", "android"));
    }

    /**
     * Depth-first like withText; it returns the first view that is an instance of the class, or
     * null.
     */
    static <T> T find(View view, Class<T> kind) {
        if (kind.isInstance(view)) return kind.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), kind);
            if (found != null) return found;
        }
        return null;
    }

    static void type(SearchView search, String text) {
        // Focus comes first, so the text is set as if the user typed into the field.
        field(search).requestFocus();
        field(search).setText(text);
    }

    /** The rows the search field's drop-down shows. */
    static List<String> offered() {
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        List<String> rows = new ArrayList<>();
        // With no popup, or a hidden one, the result is an empty list; otherwise it is the text1
        // of each row attached to the list.
        for (int i = 0; popup != null && popup.isShowing() && i < popup.getListView().getChildCount(); i++) {
            rows.add(((TextView) popup.getListView().getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    /** The system's search service: an activity's searchable info from its manifest entry (Robolectric's gives none). */
    @Implements(SearchManager.class)
    public static class SystemSearch extends ShadowSearchManager {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName activity) {
            try {
                // The activity's meta-data from the manifest is read and turned into
                // SearchableInfo; an activity that isn't found fails the test.
                ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                        .getActivityInfo(activity, PackageManager.GET_META_DATA);
                return SearchableInfo.getActivityMetaData(RuntimeEnvironment.getApplication(), info, 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    @Config(shadows = SystemSearch.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // windows are shown (suggestions are queried only for a shown SearchView)
    public void searchAsYouTypeWithDrawerTogglesAndSearchIntents() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        SearchView search = searchView(home);

        // "austen" matches by author, giving Emma and Pride and Prejudice.
        type(search, "austen"); // title or author, as you type
        shows(home, "Emma", "Pride and Prejudice");
        // "whale" matches no title or author, so the list is empty and the empty-search text is
        // shown.
        type(search, "whale");
        shows(home);
        assertTrue(home.findViewById(R.id.home_emptyState).isShown());
        assertEquals(home.getString(R.string.home_empty_search),
                ((TextView) home.findViewById(R.id.home_emptyStateText)).getText().toString());
        ((View) home.findViewById(R.id.drawer_searchSummary_icon).getParent()).performClick(); // summaries too: reruns
        shows(home, "Moby Dick");

        // From a book's tag (detail screen): turns tag search on.
        home.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Sea")
                .putExtra("DetailActivity:searchIntentKind", "tagSearch"));
        shows(home, "Moby Dick", "The Wrecker");
        assertTrue(home.getSharedPreferences("settings", 0).getBoolean("tagSearch", false));
        assertNotNull(withText(home.findViewById(R.id.home_mainContainer), home.getString(R.string.snackbar_tagsearch_enabled)));

        // Typing offers the library's tags and series that contain the text; the picked series turns series search on.
        type(search, "s");
        // The four offers each contain "s"; the one at index 3 is Sherlock Holmes.
        List<String> offered = Arrays.asList("Classics", "Mystery", "Sea", "Sherlock Holmes");
        AppDriver.waitUntil(() -> offered.equals(offered()));
        ListView rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        rows.performItemClick(rows.getChildAt(3), 3, rows.getItemIdAtPosition(3));
        // Picking the suggestion starts a search addressed to Home, which is delivered here
        // through onNewIntent.
        home.onNewIntent(shadowOf(home).getNextStartedActivity()); // Home is on top (single top)
        shows(home, "The Sign of the Four", "A Study in Scarlet");
        assertNotNull(withText(home.findViewById(R.id.home_mainContainer), home.getString(R.string.snackbar_seriessearch_enabled)));
        // A number after the series name narrows to that book of the series: 1 gives A Study in
        // Scarlet.
        type(search, "Sherlock Holmes 1"); // series number
        shows(home, "A Study in Scarlet");

        // Suggestions turned off in the drawer: typing on offers nothing.
        type(search, "s");
        // The offers are seen to appear first, so their absence after the toggle is caused by
        // turning suggestions off.
        AppDriver.waitUntil(() -> offered.equals(offered()));
        ((View) home.findViewById(R.id.drawer_autoSuggest_icon).getParent()).performClick();
        type(search, "sh");
        AppDriver.waitUntil(() -> offered().isEmpty());

        // Clearing the query brings back the whole library in title order.
        type(search, "");
        shows(home, BY_TITLE);
    }
}
