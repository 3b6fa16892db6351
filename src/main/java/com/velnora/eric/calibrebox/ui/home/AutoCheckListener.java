/*
 * Handles the automatic day/night checkbox in the theme picker. Checking it without location
 * permission unchecks it again and asks the current activity for fine location access. Any other
 * change refreshes both time labels when permission is held, enables the offset spinners, and
 * saves the flag to AppSettings and to the "settings" preferences.
 */
package com.velnora.eric.calibrebox.ui.home;

import android.Manifest;
import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnora.eric.calibrebox.ui.BaseActivity;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;

final class AutoCheckListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Read for its nightMode flag and its updateSunLabel method, so both labels share the picker's
     * cached sun times.
     */
    final ThemePickerDialog picker;
    final TextView dayDesc;
    final Spinner daySpinner;
    final TextView nightDesc;
    final Spinner nightSpinner;

    AutoCheckListener(ThemePickerDialog picker, TextView dayDesc, Spinner daySpinner, TextView nightDesc,
                      Spinner nightSpinner) {
        this.picker = picker;
        this.dayDesc = dayDesc;
        this.daySpinner = daySpinner;
        this.nightDesc = nightDesc;
        this.nightSpinner = nightSpinner;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        BaseActivity activity = AppHolder.getCurrentActivity();
        if(activity == null)
            return;

        if(isChecked && !AppSettings.locationGranted) {
            // Unchecking fires this listener again with isChecked false, which runs the else
            // branch and saves dayNightAuto as false.
            compoundButton.setChecked(false);
            activity.requestPermissionThen(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    null, null, null);
        } else {

            if(AppSettings.locationGranted) {
                // The offsets must match AutoSpinnerListener and the dialog's setSelection calls:
                // day position + 2, night position + 6.
                picker.updateSunLabel(dayDesc, daySpinner.getSelectedItemPosition() + 2, false);
                picker.updateSunLabel(nightDesc, nightSpinner.getSelectedItemPosition() + 6, true);
            }
            // isChecked can only be true here if permission is already granted. Even then, the
            // spinners stay disabled while the picker is in day mode.
            daySpinner.setEnabled(isChecked && picker.nightMode);
            nightSpinner.setEnabled(isChecked && picker.nightMode);
            AppSettings.dayNightAuto = isChecked;
            // The flag is saved as soon as the box is toggled, whether or not the dialog is later
            // confirmed.
            activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("dayNightAuto", isChecked).apply();

        }

    } // End of onCheckedChanged()

} // End of AutoCheckListener class
