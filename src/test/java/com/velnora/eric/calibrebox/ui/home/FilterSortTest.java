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
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnora.eric.calibrebox.AppDriver;
import com.velnora.eric.calibrebox.R;

import org.junit.After;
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

    /** A spinner reports a selection at its next layout, as on a device (by default Robolectric also reports it at once). */
    @Before
    public void spinnersAsOnDevice() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void endProcess() throws Exception {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        AppDriver.endProcess();
    }

    static AlertDialog openFilter(HomeActivity home) {
        home.findViewById(R.id.home_filterbutton_container).performClick();
        AppDriver.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the live count (it is counted in the background). */
    static void counts(AlertDialog dialog, int id, String expected) {
        TextView count = dialog.findViewById(id);
        try {
            AppDriver.waitUntil(() -> expected.equals(count.getText().toString()));
        } catch (AssertionError e) {
            assertEquals(expected, count.getText().toString());
        }
    }

    /** Picks a date in the date picker the view opens. */
    static void pickDate(AlertDialog dialog, int picker, int year, int month, int day) {
        dialog.findViewById(picker).performClick();
        AppDriver.settle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    static void pick(AlertDialog dialog, int spinner, String item) {
        Spinner view = dialog.findViewById(spinner);
        view.setSelection(((ArrayAdapter<String>) view.getAdapter()).getPosition(item));
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppDriver.settle();
    }

    @Test
    public void filterDialogWithLiveCountAndReset() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        AlertDialog dialog = openFilter(home);
        counts(dialog, R.id.filter_result_count, "7 books");
        // Local-only and custom filter are for pro; runs are unpaid.
        assertFalse(dialog.findViewById(R.id.filter_enable_local_only).isShown());
        assertFalse(dialog.findViewById(R.id.filter_enable_custom).isShown());
        pickDate(dialog, R.id.filter_pubdate_picker, 1850, 0, 1);
        dialog.findViewById(R.id.filter_pubdate_invert).performClick(); // published before 1850
        counts(dialog, R.id.filter_result_count, "3 books");
        RatingBar rating = dialog.findViewById(R.id.filter_rating_picker); // at least 4 stars
        for (int i = 0; i < 8; i++) {
            rating.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        counts(dialog, R.id.filter_result_count, "1 books");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        shows(home, "Pride and Prejudice");

        dialog = openFilter(home);
        press(dialog, DialogInterface.BUTTON_NEGATIVE); // clear all
        shows(home, BookListTest.BY_TITLE);

        dialog = openFilter(home);
        pick(dialog, R.id.filter_format_picker, "PDF");
        counts(dialog, R.id.filter_result_count, "2 books");
        pick(dialog, R.id.filter_spinner_readinglist, "Favourites");
        counts(dialog, R.id.filter_result_count, "1 books");
        pickDate(dialog, R.id.filter_modified_picker, 2030, 0, 1); // modified after 2030: none
        counts(dialog, R.id.filter_result_count, "0 books");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        shows(home);
        assertEquals(home.getString(R.string.home_empty_filter),
                ((TextView) home.findViewById(R.id.home_emptyStateText)).getText().toString());
    }
}
