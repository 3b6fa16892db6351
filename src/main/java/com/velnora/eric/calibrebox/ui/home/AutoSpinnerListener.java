/*
 * One instance serves both the day and the night offset spinners. Each selection rewrites the
 * matching time label through the picker and saves the offset under its own preference key.
 */
package com.velnora.eric.calibrebox.ui.home;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnora.eric.calibrebox.ui.BaseActivity;
import com.velnora.eric.calibrebox.util.AppHolder;

final class AutoSpinnerListener implements AdapterView.OnItemSelectedListener {

    final ThemePickerDialog picker;
    final Spinner daySpinner;
    final TextView dayDesc;
    final TextView nightDesc;

    AutoSpinnerListener(ThemePickerDialog picker, Spinner daySpinner, TextView dayDesc,
                        TextView nightDesc) {
        this.picker = picker;
        this.daySpinner = daySpinner;
        this.dayDesc = dayDesc;
        this.nightDesc = nightDesc;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        BaseActivity activity = AppHolder.getCurrentActivity();
        if(activity == null)
            return;
        // Any spinner other than the stored day spinner is treated as the night spinner.
        if (adapterView.equals(daySpinner)) {
            picker.updateSunLabel(dayDesc, position + 2, false);
            // Example: position 0 stores 2, and position 2 stores 4, which is the dialog's default
            // for this key.
            activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putInt("dayNightAutoDay", position + 2)
                    .apply();
        } else {
            // Example: position 2 stores 8, which is the dialog's default for the night key.
            picker.updateSunLabel(nightDesc, position + 6, true);
            activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putInt("dayNightAutoNight", position + 6)
                    .apply();
        }

    } // End of onItemSelected()

    /**
     * Nothing is written, so the last saved offset stays in effect.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}

} // End of AutoSpinnerListener class
