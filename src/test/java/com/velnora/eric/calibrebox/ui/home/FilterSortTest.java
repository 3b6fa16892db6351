/*
 * Robolectric tests of the home screen's filter dialog, custom column filter dialog and sort
 * dialog against the seven-book sample library, on a tall screen. Static helpers open a dialog and
 * act on it as a user would. They then poll for the live book count the dialog shows, because that
 * count is worked out in the background. Accepted filters are checked on the list through
 * BookListTest.shows, and rotate rebuilds the activity from its saved state to see which dialogs
 * come back. Pro-only rows are unlocked by setting AppSettings.isPro after onboarding.
 */
package com.velnora.eric.calibrebox.ui.home;

import static com.velnora.eric.calibrebox.ui.home.BookListTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnora.eric.calibrebox.AppDriver;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.edmodo.rangebar.RangeBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J20 filter dialog, J21 custom column filter dialog, J22 sort dialog, on the sample library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class FilterSortTest {

    @Before
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    /**
     * The newest dialog after the click has settled is taken to be the filter dialog.
     */
    static AlertDialog openFilter(HomeActivity home) {
        home.findViewById(R.id.home_filterbutton_container).performClick();
        AppDriver.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an item as the spinner's drop-down does. */
    static void pick(Spinner spinner, String item) {
        // The adapter is cast on the assumption that it holds strings. An item the adapter lacks
        // gives position -1.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(item));
    }

    static void press(AlertDialog dialog, int button) {
        // Settles after the click, so the dialog's handling and any list update it starts have run
        // before the caller checks.
        dialog.getButton(button).performClick();
        AppDriver.settle();
    }

    /** The custom filter row showing this column name. */
    static View row(AlertDialog dialog, String column) {
        // The column's label is found by its text and its parent is taken as the row, so a row's
        // controls are looked up only inside it. A label that isn't shown gives a
        // NullPointerException here.
        return (View) BookListTest.withText(dialog.getWindow().getDecorView(), column).getParent();
    }

    /** Waits for the dialog to show this text (the live count is counted in the background). */
    static void sees(AlertDialog dialog, String text) {
        AppDriver.waitUntil(() -> BookListTest.withText(dialog.getWindow().getDecorView(), text) != null);
    }

    /** Clicks a choice and waits for the count it gives. */
    static void choose(AlertDialog dialog, int id, String count) {
        dialog.findViewById(id).performClick();
        sees(dialog, count);
    }

    /** Only the user's pick ticks a spinner's box. */
    static void spinnersUnticked(AlertDialog dialog) {
        assertFalse(((CheckBox) dialog.findViewById(R.id.filter_enable_format)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.filter_enable_readinglist)).isChecked());
    }

    /**
     * Months are zero-based, as DatePickerDialog takes them, so 1850, 0, 1 means 1 January 1850.
     * No settle follows the positive button; the caller's wait covers that.
     */
    static void pickDay(View picker, int year, int month, int day) {
        picker.performClick();
        AppDriver.settle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void filterDialogWithLiveCountAndReset() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        AlertDialog dialog = openFilter(home);
        // With nothing set, the dialog counts the whole sample library.
        sees(dialog, "7 books");
        spinnersUnticked(dialog);
        // Local-only and custom filter are for pro; runs are unpaid.
        assertFalse(dialog.findViewById(R.id.filter_enable_local_only).isShown());
        assertFalse(dialog.findViewById(R.id.filter_enable_custom).isShown());
        // Setting a day ticks the published-date filter, and four of the seven books come after
        // it.
        pickDay(dialog.findViewById(R.id.filter_pubdate_picker), 1850, 0, 1);
        sees(dialog, "4 books"); // published after 1850
        choose(dialog, R.id.filter_pubdate_invert, "3 books"); // before, after, before
        // Toggling back and forth shows that the count follows the current choice every time, not
        // only the first.
        choose(dialog, R.id.filter_pubdate_regular, "4 books");
        choose(dialog, R.id.filter_pubdate_invert, "3 books");
        RatingBar rating = dialog.findViewById(R.id.filter_rating_picker); // at least 4 stars
        // Each right-key press moves the rating bar one step. Eight presses give the four stars
        // the comment names, so one step is half a star.
        for (int i = 0; i < 8; i++) {
            rating.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // Of the three books published before 1850, one has at least four stars; inverting the
        // rating gives the other two.
        sees(dialog, "1 books");
        choose(dialog, R.id.filter_rating_invert, "2 books"); // below, at least
        choose(dialog, R.id.filter_rating_regular, "1 books");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Accepting keeps both rules, so the one book published before 1850 with at least four
        // stars is the only one listed.
        shows(home, "Pride and Prejudice");

        dialog = openFilter(home);
        // Reopened with rules set, the format and reading list boxes stay unticked, because
        // neither spinner was picked.
        spinnersUnticked(dialog);
        press(dialog, DialogInterface.BUTTON_NEGATIVE); // clear all
        shows(home, BookListTest.BY_TITLE);

        dialog = openFilter(home);
        // Format and reading list narrow the count in turn, from 7 to 2 to 1. A modified date
        // later than every book then leaves none.
        pick(dialog.findViewById(R.id.filter_format_picker), "PDF");
        sees(dialog, "2 books");
        pick(dialog.findViewById(R.id.filter_spinner_readinglist), "Favourites");
        sees(dialog, "1 books");
        pickDay(dialog.findViewById(R.id.filter_modified_picker), 2030, 0, 1); // modified after 2030: none
        sees(dialog, "0 books");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Called with no titles, shows expects an empty list. The empty-state text then names the
        // filter as the cause.
        shows(home);
        assertEquals(home.getString(R.string.home_empty_filter),
                ((TextView) home.findViewById(R.id.home_emptyStateText)).getText().toString());
    }

    /** Local only (pro) with no book downloaded: only local ones gives none, whatever else is set. */
    @Test
    public void localOnlyFilterWithoutLocalBooks() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        AppSettings.isPro = true; // as a passed licence check sets it
        // Pro is set after onboarding but before the dialog opens, so the dialog shows the
        // local-only row.
        AlertDialog dialog = openFilter(home);
        RatingBar rating = dialog.findViewById(R.id.filter_rating_picker); // at least 4 stars
        for (int i = 0; i < 8; i++) {
            rating.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // Without the published-date rule, three books reach four stars.
        sees(dialog, "3 books");
        // No book has been downloaded, so local only leaves none, and inverting it keeps all
        // three.
        choose(dialog, R.id.filter_local_only_regular, "0 books");
        choose(dialog, R.id.filter_local_only_invert, "3 books");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        shows(home, "Moby Dick", "Pride and Prejudice", "The Sign of the Four");
    }

    /** Home as Android brings it back after a rotation: a new activity from the old one's saved state. */
    static HomeActivity rotate(HomeActivity home) {
        // Follows the order Android uses when it destroys an activity for a configuration change:
        // pause, save state, stop, destroy. The new activity gets the same intent and is set up
        // from the saved bundle, which is how dialog fragments come back.
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        android.os.Bundle state = new android.os.Bundle();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnSaveInstanceState(home, state);
        instrumentation.callActivityOnStop(home);
        instrumentation.callActivityOnDestroy(home);
        HomeActivity again = org.robolectric.Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup(state).get();
        AppDriver.settle();
        return again;
    }

    /** A rotation with the date picker open: the picker comes back and still sets the filter dialog's date. */
    @Test
    public void datePickerOutlivesRotation() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        AlertDialog dialog = openFilter(home);
        sees(dialog, "7 books");
        dialog.findViewById(R.id.filter_pubdate_picker).performClick();
        AppDriver.settle();
        // After the rotation, the latest dialog is the date picker that the new activity restored.
        home = rotate(home);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1850, 0, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // The filter dialog is fetched again through its fragment tag, because the old reference
        // belonged to the destroyed activity.
        dialog = (AlertDialog) ((FilterDialog) home.getFragmentManager().findFragmentByTag("filter")).getDialog();
        assertTrue(((CheckBox) dialog.findViewById(R.id.filter_enable_pubdate)).isChecked());
        sees(dialog, "4 books"); // published after 1850

        // The custom filter's picker belongs to the rows it was opened from: it closes.
        AlertDialog custom = openCustom(home);
        row(custom, "Read on").findViewById(R.id.col_date_low).performClick();
        AppDriver.settle();
        home = rotate(home);
        assertEquals(null, home.getFragmentManager().findFragmentByTag("datepicker"));
        // The custom filter dialog itself is restored; only its date picker is gone.
        assertTrue(home.getFragmentManager().findFragmentByTag("customFilter").isAdded());
    }

    @Test
    public void customColumnFilterDialog() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        AlertDialog filter = openFilter(home);
        // Unpaid, the filter dialog hides its custom filter row; the dialog is opened as that row's click opens it.
        assertFalse(filter.findViewById(R.id.filter_custom_description).isShown());
        AlertDialog custom = openCustom(home);
        sees(custom, "7 books");
        pick(row(custom, "Shelf").findViewById(R.id.enum_spinner), "Study");
        sees(custom, "2 books");
        row(custom, "Owned").findViewById(R.id.col_bool_true).performClick();
        sees(custom, "1 books");
        custom.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // reset all
        sees(custom, "7 books");

        ((RangeBar) row(custom, "Pages").findViewById(R.id.col_rangebar)).setThumbIndices(240, 560);
        assertEquals("400", ((TextView) row(custom, "Pages").findViewById(R.id.col_val_low)).getText().toString());
        sees(custom, "4 books");
        pickDay(row(custom, "Read on").findViewById(R.id.col_date_low), 2023, 0, 1);
        sees(custom, "1 books");
        // Resetting only this row drops its date rule, which brings the count back to the four
        // books from the page rule alone.
        row(custom, "Read on").findViewById(R.id.col_reset).performClick();
        sees(custom, "4 books");
        EditText mood = row(custom, "Mood").findViewById(R.id.col_text_multi_autocomplete);
        mood.setText("sunny"); // no book has it: no rule
        mood.setText("witty");
        sees(custom, "1 books");
        press(custom, DialogInterface.BUTTON_POSITIVE);

        // The description lists only the rules still set, one per line. The reset date and the
        // unmatched mood text add nothing.
        assertEquals("Pages at least 400\nMood has witty",
                ((TextView) filter.findViewById(R.id.filter_custom_description)).getText().toString());
        // The filter dialog's own count now includes the custom rules.
        sees(filter, "1 books");
        press(filter, DialogInterface.BUTTON_POSITIVE);
        shows(home, "Pride and Prejudice");

        // A change left with Cancel stays out of the filter.
        openFilter(home);
        custom = openCustom(home);
        row(custom, "Owned").findViewById(R.id.col_bool_true).performClick();
        custom.cancel();
        custom = openCustom(home);
        // On reopening, the Owned row is back on col_bool_diabled, so the tick left with Cancel
        // was not kept.
        assertTrue(((RadioButton) row(custom, "Owned").findViewById(R.id.col_bool_diabled)).isChecked());
    }

    /** Opens the custom column filter dialog as the filter dialog's custom row does. */
    static AlertDialog openCustom(HomeActivity home) {
        // The listener wraps the filter fragment found by its tag, so the filter dialog has to be
        // open already. The click is passed no view.
        new CustomFilterClickListener((FilterDialog) home.getFragmentManager().findFragmentByTag("filter")).onClick(null);
        AppDriver.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void sortBy(HomeActivity home, String column, boolean descending) {
        // The custom toggle shows only under pro. Under pro it is clicked before the column is
        // picked, so the spinner offers custom columns.
        AppDriver.click(home, R.id.home_sortbutton_container);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppSettings.isPro, dialog.findViewById(R.id.sort_custom).isShown()); // custom columns: pro
        if (AppSettings.isPro) dialog.findViewById(R.id.sort_custom).performClick();
        pick(dialog.findViewById(R.id.sort_id_spinner), column);
        AppDriver.settle();
        CheckBox box = dialog.findViewById(R.id.sort_descending);
        // A click flips the box, so it is clicked only when its state differs from the one wanted.
        if (box.isChecked() != descending) box.performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void sortDialogColumnsAndDescending() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        sortBy(home, "Rating", false); // no rating first
        shows(home, "Frankenstein", "The Wrecker", "A Study in Scarlet", "Emma", "Moby Dick",
                "The Sign of the Four", "Pride and Prejudice");
        sortBy(home, "Published", true);
        shows(home, "The Wrecker", "The Sign of the Four", "A Study in Scarlet", "Moby Dick", "Emma",
                "Pride and Prejudice", "Frankenstein");
        sortBy(home, "Added", false);
        shows(home, "Pride and Prejudice", "Emma", "Moby Dick", "A Study in Scarlet", "The Sign of the Four",
                "Frankenstein", "The Wrecker");
        sortBy(home, "Modified", true);
        shows(home, "The Wrecker", "The Sign of the Four", "Frankenstein", "Emma", "A Study in Scarlet",
                "Moby Dick", "Pride and Prejudice");
        sortBy(home, "Series", false); // books in a series first, by number; the others as stored
        shows(home, "A Study in Scarlet", "The Sign of the Four", "Pride and Prejudice", "Emma", "Moby Dick",
                "Frankenstein", "The Wrecker");
        sortBy(home, "Author", false);
        shows(home, "Pride and Prejudice", "Emma", "A Study in Scarlet", "The Sign of the Four", "Moby Dick",
                "Frankenstein", "The Wrecker");
        sortBy(home, "Title", false);
        shows(home, BookListTest.BY_TITLE);
        AppSettings.isPro = true; // as a passed licence check sets it
        // Pages is offered only after the custom toggle, so pro has to be set before this sort.
        sortBy(home, "Pages", true);
        shows(home, "Moby Dick", "Emma", "Pride and Prejudice", "The Wrecker", "A Study in Scarlet",
                "The Sign of the Four", "Frankenstein");
    }
}
