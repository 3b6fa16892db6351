/*
 * Robolectric tests that start the app in a fresh process, onboard to Home and drive the libraries
 * in the drawer: adding one from the picker dialog, reloading while the sort and filter stay, the
 * status check after a restart, switching and removing, unlinking and relinking the cloud
 * providers, recovering a corrupt local copy and launcher shortcuts. Each test builds its account
 * from a copy of stubs/library inside a TemporaryFolder, so a test can edit metadata.db to stand
 * for a remote change without touching the stubs. Views are found by their shown text, walking the
 * window's decor view. Every click is followed by settle or waitUntil before anything is asserted.
 */
package com.velnora.eric.calibrebox.ui.home;

import static com.velnora.eric.calibrebox.AppDriver.settle;
import static com.velnora.eric.calibrebox.AppDriver.shown;
import static com.velnora.eric.calibrebox.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dropbox.core.android.AuthActivity;
import com.velnora.eric.calibrebox.AppDriver;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.StartApp;
import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.database.QueryFilter;
import com.velnora.eric.calibrebox.database.QuerySorter;
import com.velnora.eric.calibrebox.util.FileNames;
import com.velnora.eric.calibrebox.util.AppHolder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** J9-J16: the libraries in Home's drawer, driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {
    @Before
    public void newProcess() throws Exception {
        // Runs before every test; the tests call the same method again mid-test, just before
        // StartApp.launch, to stand for a restart.
        AppDriver.newProcess();
    }

    /**
     * JUnit gives each test a new folder and deletes it afterwards, so account() can create
     * "account" once per test; a second call in one test would fail, because newFolder refuses a
     * folder that already exists.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A copy of the sample account, with a second library folder when asked. */
    private File account(boolean second) throws Exception {
        // Everything the tests download or change lives under this copy, never under
        // stubs/library.
        File root = temp.newFolder("account");
        copy(new File("stubs/library").toPath(), root.toPath());
        if (second) {
            File lib = new File(root, "Second Library");
            lib.mkdir();
            // The second library reuses the first library's metadata.db, so both hold the same
            // books, which is why a picked second library also ends with 7 books.
            Files.copy(new File(root, "Calibre Library/metadata.db").toPath(), new File(lib, "metadata.db").toPath());
        }
        return root;
    }

    private static void copy(Path from, Path to) throws Exception {
        // The walk is pre-order, so each directory is created before the files inside it; the
        // first path is the root itself, whose empty relative path resolves to the target root.
        try (Stream<Path> files = Files.walk(from)) {
            // Casting the iterator method reference to Iterable lets a for-each loop run over the
            // stream, which the try-with-resources block then closes.
            for (Path p : (Iterable<Path>) files::iterator) {
                // The relative path goes through toString so that resolve also works when the two
                // paths come from different file systems.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals the
     * given string and that is shown; returns null when none matches. Because of isShown, views
     * that are hidden or sit under a hidden parent never match.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the drawer row (or any shown view) showing the given text. */
    private static void clickText(Activity activity, int text) {
        ((DrawerLayout) activity.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation (false), and settle lets layout finish so the row
        // counts as shown when withText runs.
        settle();
        View view = withText(activity.getWindow().getDecorView(), activity.getString(text));
        // The message is the looked-up string, so a failure names the missing text.
        assertNotNull(activity.getString(text), view);
        // performClick returns true only when a click listener handled the click, so this also
        // checks the row is wired.
        assertTrue(view.performClick());
        settle();
    }

    /** Taps the view with the given text as soon as it shows (a snackbar's action). */
    private static void tap(Activity activity, int text) {
        // Snackbars appear asynchronously, so the view is looked up again only after waitUntil has
        // seen it.
        waitUntil(() -> snackbar(activity, text));
        assertTrue(withText(activity.getWindow().getDecorView(), activity.getString(text)).performClick());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int books(Activity activity) {
        // Counts the adapter's items, not the rows laid out, so it also covers books scrolled off
        // screen.
        return ((RecyclerView) activity.findViewById(R.id.home_bookRecycler)).getAdapter().getItemCount();
    }

    private static List<String> titles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.home_bookRecycler);
        // Reads only the child views currently attached, in layout order; settle first so a
        // just-changed list has laid out its rows.
        settle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.list_detail_title)).getText().toString());
        }
        return titles;
    }

    private static void waitForLoad(HomeActivity home) {
        // Both conditions are needed: the progress overlay can be gone before the library reports
        // it is open.
        waitUntil(() -> !shown(home, R.id.progress_container) && AppHolder.getLibrary().isOpen());
    }

    @Test
    public void addLibraryListsTheLibrariesNotAddedYet() throws Exception {
        // With two library folders and one opened during onboarding, the picker should list
        // exactly one row, and it must not be the open library.
        HomeActivity home = AppDriver.onboardToHome(account(true));
        clickText(home, R.string.drawer_add_library);
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewGroup rows = picker.findViewById(R.id.library_search_results);
        waitUntil(() -> rows.getChildCount() > 0);
        assertEquals(1, rows.getChildCount());
        String other = ((TextView) rows.getChildAt(0).findViewById(R.id.folderName)).getText().toString();
        assertTrue(other, !other.equals(text(home, R.id.current_db_name)));
    }

    @Test
    public void addLibraryWithNoneLeftSaysSo() throws Exception {
        // With only one library and it already open, nothing is left to add, so a toast appears
        // instead of a picker.
        HomeActivity home = AppDriver.onboardToHome(account(false));
        clickText(home, R.string.drawer_add_library);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.showedToast(home.getString(R.string.fragment_library_no_further_available)));
    }

    @Test
    public void pickedLibraryDownloadsWithProgressAndOpens() throws Exception {
        HomeActivity home = AppDriver.onboardToHome(account(true));
        clickText(home, R.string.drawer_add_library);
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.library_search_results);
        waitUntil(() -> rows.getChildCount() > 0);
        View row = rows.getChildAt(0);
        String name = ((TextView) row.findViewById(R.id.folderName)).getText().toString();
        // The progress overlay and its name are checked at once after the click, before any
        // waiting, then again after the load completes.
        row.performClick();
        assertTrue(shown(home, R.id.progress_container));
        assertEquals(name, text(home, R.id.main_progress_name));
        waitForLoad(home);
        assertEquals(name, text(home, R.id.current_db_name));
        // Two rows: the library from onboarding and the one just picked.
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.drawer_libraryList)).getChildCount());
        waitUntil(() -> books(home) == 7);
    }

    /** Changes a book in the account's copy of the library, as Calibre on another machine would. */
    private static void touchRemoteBook(File account, int id) {
        // Writes straight into the account's copy, not the app's local copy, so the app sees a
        // library that changed remotely.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(account, "Calibre Library/metadata.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // Sets last_modified of the book with this id to a fixed timestamp; the id is passed as a
        // bound argument.
        db.execSQL("UPDATE books SET last_modified = '2030-01-01 00:00:00+00:00' WHERE id = ?", new Object[] {id});
        db.close();
    }

    private static boolean snackbar(Activity activity, int text) {
        // True as soon as any shown TextView carries the text, which is how snackbar messages and
        // actions are detected.
        return withText(activity.getWindow().getDecorView(), activity.getString(text)) != null;
    }

    @Test
    public void updateKeepsTheListSettingsAndShowsTheChanges() throws Exception {
        File account = account(false);
        HomeActivity home = AppDriver.onboardToHome(account);
        // A descending sort plus a rating filter of 3 narrows the list to 5 books; after the
        // reload they are compared by toString to prove they were kept.
        QuerySorter sorter = new QuerySorter();
        sorter.descending = true;
        home.onSortChanged(sorter);
        QueryFilter filter = new QueryFilter();
        filter.setRating(3);
        filter.setRatingEnabled(true);
        home.setFilter(filter);
        waitUntil(() -> books(home) == 5);
        touchRemoteBook(account, 3);

        // Reloading after the remote edit must offer a show-changes snackbar rather than resetting
        // the list.
        clickText(home, R.string.drawer_reload_library);
        waitUntil(() -> snackbar(home, R.string.snackbar_showchanges_text));
        assertEquals(filter.toString(), home.getFilter().toString());
        assertEquals(sorter.toString(), home.getCurrentSort().toString());

        tap(home, R.string.snackbar_showchanges_action);
        // Tapping the action narrows the list to the 2 changed books, still in descending order,
        // and an affirmation snackbar stays shown.
        waitUntil(() -> books(home) == 2);
        assertEquals(Arrays.asList("The Wrecker", "Moby Dick"), titles(home));
        assertTrue(snackbar(home, R.string.snackbar_showchanges_affirmation));
    }

    /** Waits for the status line to show the outcome of the check run once the library opened. */
    private static void waitForCheck(HomeActivity home) {
        // The status line is empty before the check starts and shows the checking text while it
        // runs, so only any other text is a result.
        waitUntil(() -> !text(home, R.id.library_status).isEmpty()
                && !text(home, R.id.library_status).equals(home.getString(R.string.library_status_checking)));
    }

    @Test
    public void remoteChangeIsReportedAfterOpening() throws Exception {
        File account = account(false);
        // The first check, made with nothing edited, reports the library as current.
        HomeActivity home = AppDriver.onboardToHome(account);
        waitForCheck(home);
        assertEquals(home.getString(R.string.library_status_current), text(home, R.id.library_status));

        touchRemoteBook(account, 3);
        home.finish();
        // The remote edit happens while the app is closed; a new process and launch then run the
        // check against the changed account.
        AppDriver.newProcess();
        HomeActivity again = (HomeActivity) StartApp.launch();
        waitForCheck(again);
        assertEquals(again.getString(R.string.library_status_remote_changed), text(again, R.id.library_status));
        // The snackbar's update action downloads the library again, after which the status returns
        // to current.
        tap(again, R.string.snackbar_update);
        waitForLoad(again);
        waitUntil(() -> text(again, R.id.library_status).equals(again.getString(R.string.library_status_current)));
    }

    @Test
    public void switchRemoveLimitAndCollapse() throws Exception {
        // Account with two folders; after picking the second, a third add hits the limit and shows
        // a toast about needing the pro version.
        HomeActivity home = AppDriver.onboardToHome(account(true));
        String first = text(home, R.id.current_db_name);
        pickFirstOffered(home);

        clickText(home, R.string.drawer_add_library);
        assertTrue(ShadowToast.showedToast(home.getString(R.string.pro_needed_add_library)));

        ViewGroup list = home.findViewById(R.id.drawer_libraryList);
        // Grabbed before the drawer opens; the click below switches back to the first library.
        View firstRow = withText(list, first);
        ((DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        firstRow.performClick();
        waitForLoad(home);
        assertEquals(first, text(home, R.id.current_db_name));
        waitUntil(() -> books(home) == 7);

        // withText finds the name TextView; its parent is the row, whose tag holds the library's
        // remote path.
        View removed = (View) withText(list, first).getParent();
        String removedPath = (String) removed.getTag();
        // The local copy is named by FileNames.fileNameFor applied to the path, so the test can
        // check the remove button deletes it.
        File removedCopy = new File(home.getFilesDir(), FileNames.fileNameFor(removedPath));
        assertTrue(removedCopy.exists());
        removed.findViewById(R.id.libraryRemove).performClick();
        settle();
        assertEquals(1, list.getChildCount());
        assertTrue(!removedCopy.exists());

        // The library just removed is offered again at once.
        clickText(home, R.string.drawer_add_library);
        // The removed library can be picked again at once, and the picker's first row carries the
        // same path tag.
        assertEquals(removedPath, firstOffered().getTag());
        assertTrue(shown(home, R.id.drawer_librarySwitcher));
        // The switcher is still expanded while the picker is open; clicking the drawer's hero
        // header collapses it.
        home.findViewById(R.id.drawer_hero).performClick();
        settle();
        assertTrue(!shown(home, R.id.drawer_librarySwitcher));
    }

    /** The first row the open library picker offers, once it offers any. */
    private static View firstOffered() {
        // Uses the most recently shown dialog, so it must run right after the add-library click
        // opens the picker.
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.library_search_results);
        waitUntil(() -> rows.getChildCount() > 0);
        return rows.getChildAt(0);
    }

    private static void pickFirstOffered(HomeActivity home) {
        clickText(home, R.string.drawer_add_library);
        // Picks whatever row comes first and waits for that library to finish loading.
        firstOffered().performClick();
        waitForLoad(home);
    }

    /**
     * Dropbox's sign-in page answers: the browser hands its redirect, with the state, to the SDK's
     * activity, which finishes, and Home comes back.
     */
    private static void dropboxSignInReturns(HomeActivity home) {
        // The relink click has started the SDK's AuthActivity; its intent is replayed through
        // Robolectric to run the sign-in.
        Intent signIn = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        settle();
        // The next started activity is the browser request the AuthActivity launched; its state
        // parameter is read so the redirect can echo it.
        String state = shadowOf(home.getApplication()).getNextStartedActivity().getData().getQueryParameter("state");
        // The redirect carries a token secret, a uid and the same state, delivered to the running
        // AuthActivity as a new intent.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect?oauth_token=oauth2:"
                + "&oauth_token_secret=relinked-token&uid=1&state=" + state)));
        assertTrue(auth.get().isFinishing());
        comesBack(home);
    }

    private static void comesBack(HomeActivity home) {
        // Pausing and then resuming Home stands for the user coming back from another app, the
        // point where Home picks up sign-in results and provider changes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        settle();
    }

    @Test
    public void unlinkAndRelinkTheProviders() throws Exception {
        HomeActivity home = AppDriver.onboardToHome(account(false));
        // Relinking OneDrive enables the "drive" provider, and a library picked from it makes two
        // rows.
        clickText(home, R.string.drawer_relink_onedrive);
        assertTrue(CloudProviders.isProviderEnabled("drive"));
        pickFirstOffered(home);
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.drawer_libraryList)).getChildCount());

        clickText(home, R.string.drawer_relink_dropbox);
        // Relinking Dropbox first asks for confirmation; the negative button is the one that
        // unlinks it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.relink_dropbox_confirm_body), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(!CloudProviders.isProviderEnabled("dropbox"));
        ViewGroup list = home.findViewById(R.id.drawer_libraryList);
        // Unlinking drops the Dropbox library from the drawer, leaving the OneDrive row, whose tag
        // is its drive path.
        assertEquals(1, list.getChildCount());
        assertEquals("/drive/root:/Calibre Library/", list.getChildAt(0).getTag());

        clickText(home, R.string.drawer_relink_dropbox);
        // After sign-in Dropbox is enabled again and its library is offered by its plain path.
        dropboxSignInReturns(home);
        assertTrue(CloudProviders.isProviderEnabled("dropbox"));
        clickText(home, R.string.drawer_add_library);
        assertEquals("/Calibre Library/", firstOffered().getTag());
        ShadowDialog.getLatestDialog().dismiss();
        // Unlinked again, it stays unlinked when Home comes back.
        clickText(home, R.string.drawer_relink_dropbox);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // Home is paused and resumed after the unlink, and the provider must still be off.
        comesBack(home);
        assertTrue(!CloudProviders.isProviderEnabled("dropbox"));

        clickText(home, R.string.drawer_relink_onedrive);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, list.getChildCount());
        assertEquals(home.getString(R.string.default_libname), text(home, R.id.current_db_name));
        assertTrue(CloudProviders.isProviderEnabled("drive"));

        // With no library selected, a reload only shows an error toast.
        home.reloadLibrary(null);
        assertTrue(ShadowToast.showedToast(home.getString(R.string.error_no_library_general)));
    }

    @Test
    public void corruptLibraryIsDownloadedAgain() throws Exception {
        HomeActivity home = AppDriver.onboardToHome(account(false));
        String path = AppHolder.getSettings().getSelectedPath();
        // Overwrites the local copy with 4096 zero bytes, which cannot be opened as a database.
        Files.write(new File(home.getFilesDir(), FileNames.fileNameFor(path)).toPath(), new byte[4096]);

        AppDriver.newProcess();
        HomeActivity again = (HomeActivity) StartApp.launch();
        // The next launch must notice and ask in an AlertDialog; its positive button downloads the
        // library again, restoring all 7 books.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.library_corrupt_text), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForLoad(again);
        waitUntil(() -> books(again) == 7);
        assertEquals("Calibre Library", text(again, R.id.current_db_name));
    }

    @Test
    public void launcherShortcutOpensItsLibrary() throws Exception {
        HomeActivity home = AppDriver.onboardToHome(account(true));
        // The onboarded library's path is kept, because shortcut ids are the library paths.
        String first = AppHolder.getSettings().getSelectedPath();
        pickFirstOffered(home);
        List<ShortcutInfo> shortcuts = home.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(2, shortcuts.size());
        // The order of dynamic shortcuts is not assumed; the one whose id matches the first path
        // is chosen.
        ShortcutInfo shortcut = shortcuts.get(0).getId().equals(first) ? shortcuts.get(0) : shortcuts.get(1);
        assertEquals("Calibre Library", shortcut.getShortLabel());
        assertEquals(Intent.ACTION_QUICK_VIEW, shortcut.getIntent().getAction());

        // Starting the app from the shortcut's QUICK_VIEW intent opens that library and makes it
        // the selected one again, though the second library was selected last.
        HomeActivity fromLauncher = (HomeActivity) StartApp.start(shortcut.getIntent());
        waitForLoad(fromLauncher);
        assertEquals("Calibre Library", text(fromLauncher, R.id.current_db_name));
        assertEquals(first, AppHolder.getSettings().getSelectedPath());
    }
}
