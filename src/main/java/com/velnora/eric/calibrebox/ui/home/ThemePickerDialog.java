/*
 * Builds the theme dialog, which shows a live colour preview and offers optional automatic
 * day/night switching based on location. The theme spinner and the night checkbox update
 * selectedTheme and nightMode, and each change repaints the preview. Confirming rebuilds the
 * packed index and passes it to the hosting activity through ThemeApplyListener. The automatic
 * controls appear only on Android 6 and later. They hand their events to AutoCheckListener and
 * AutoSpinnerListener, which read nightMode and call updateSunLabel. sunTimes caches the solar
 * calculation for reuse by both time labels.
 */
package com.velnora.eric.calibrebox.ui.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnora.eric.calibrebox.CalibreBoxApplication;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.ui.BaseActivity;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.AppUtils;
import com.velnora.eric.calibrebox.util.SolarCalculator;

import java.text.SimpleDateFormat;

/**
 * Theme picker. AppSettings.themeId packs a theme and its night variant into one index: even is
 * day, odd is night. The spinner works on theme / 2 and the night checkbox on the low bit.
 */
@SuppressWarnings("Convert2Lambda")
public final class ThemePickerDialog extends DialogFragment {

    // UI Components
    private View dialogView;

    // Variables
    private int selectedTheme;
    /**
     * Package-private because AutoCheckListener reads it to decide whether the offset spinners can
     * be enabled.
     */
    boolean nightMode;
    /**
     * State of the automatic checkbox when the dialog opened. On confirm it is compared with the
     * current state to decide whether pages need refreshing.
     */
    private boolean automaticChecked = false;
    /**
     * The confirm button casts the hosting activity to this type, so an activity that does not
     * implement it throws ClassCastException.
     */
    public interface ThemeApplyListener {
        public void applyTheme(int theme, boolean refreshPages);
    }
    /**
     * Filled lazily by updateSunLabel. It stays null, and is retried on the next call, while no
     * last location is available.
     */
    SolarCalculator.SolarTimes sunTimes;

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // Initialize variables
        AppUtils.logDialogView("ThemePickerDialog");
        // Split the packed index. Example: themeId 5 gives nightMode true and selectedTheme (5
        // - 1) / 2 = 2. Confirming rebuilds it as 2 * 2 + 1 = 5.
        nightMode = AppSettings.themeId % 2 == 1;
        selectedTheme = nightMode ? AppSettings.themeId - 1 : AppSettings.themeId;
        selectedTheme /= 2;

        // Initialize a new AlertDialog builder and inflate our view into it
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialogView = (getActivity()).getLayoutInflater().inflate(
                R.layout.fragment_theme_picker, null);
        builder.setView(dialogView).setTitle(R.string.theme_picker_title);

        // Find spinner and initialize its properties
        Spinner spinner = dialogView.findViewById(R.id.themeSpinner);
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The listener is attached before the items and the initial selection. updatePreview is
        // not called directly during setup, so the first preview comes from this callback.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedTheme = position;
                updatePreview();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With no selection, the preview falls back to the first theme.
                selectedTheme = 0;
                updatePreview();
            }
        });
        // Items are added before setSelection so that the restored index points at a real entry.
        adapter.addAll(getActivity().getResources().getStringArray(R.array.theme_names));
        spinner.setSelection(selectedTheme);

        // Setup theme confirmation button
        builder.setPositiveButton(R.string.theme_picker_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {

                // Apply or reset the automatic day/night state
                boolean locAuto = ((CheckBox)dialogView.findViewById(
                        R.id.themeNightmodeAutomaticCheck)).isChecked();
                // Automatic switching only takes effect in night mode. In every other case the
                // cached day/night data is cleared so it is no longer treated as valid.
                if(nightMode && locAuto) {
                    AppUtils.updateDayNightTimes(getActivity());
                } else {
                    // Set day/night values to invalid manually
                    AppSettings.cachedDay = 0;
                    AppSettings.lastLocationUpdate = 0;
                    AppSettings.dayNightValid = false;
                }

                // The hosting activity implements ThemeApplyListener
                ((ThemeApplyListener) getActivity()).applyTheme(
                        nightMode ? selectedTheme * 2 + 1: selectedTheme * 2,
                        automaticChecked != locAuto ? true : false
                );

            }
        });

        // Setup nightmode checkbox
        ((CheckBox)dialogView.findViewById(
                R.id.themeNightmode)).setChecked(nightMode);
        // This sets only the initial enabled state. Later night-mode toggles go through
        // updateAutomaticControls.
        dialogView.findViewById(R.id.themeNightmodeAutomaticCheck)
                .setEnabled(nightMode);
        ((CheckBox)dialogView.findViewById(R.id.themeNightmode))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                nightMode = isChecked;
                updatePreview();
                // The night flag is passed explicitly so that the automatic controls follow the
                // new state right away.
                updateAutomaticControls(nightMode);
            }
        });

        // Setup automatic checkboxes, only for Android 6+ though
        LinearLayout automaticLayout = dialogView.findViewById(R.id.themeNightmodeAutomatic);
        CheckBox locationAutomatic = automaticLayout.findViewById(R.id.themeNightmodeAutomaticCheck);
        // On older releases the box is forced unchecked. Confirming then always takes the reset
        // branch.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            automaticLayout.setVisibility(View.GONE);
            locationAutomatic.setChecked(false);
        } else {
            BaseActivity activity = AppHolder.getCurrentActivity();
            // Without a current activity, no listeners are attached and the layout keeps its
            // inflated visibility.
            if(activity != null) {
                SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                TextView automaticDayDesc = automaticLayout.findViewById(R.id.themeAutomaticDescDay);
                TextView automaticNightDesc = automaticLayout.findViewById(R.id.themeAutomaticDescNight);
                final Spinner automaticDaySpin = automaticLayout.findViewById(R.id.themeAutomaticSpinDay);
                final Spinner automaticNightSpin = automaticLayout.findViewById(R.id.themeAutomaticSpinNight);
                // Shown as checked only when location permission is held and the saved flag is
                // true.
                locationAutomatic.setChecked(AppSettings.locationGranted
                        && settings.getBoolean("dayNightAuto", false));
                // Captured before the listener is attached, so the setChecked call above does not
                // trigger AutoCheckListener.
                automaticChecked = locationAutomatic.isChecked();
                updateAutomaticControls(nightMode);
                CompoundButton.OnCheckedChangeListener checkboxListener = new AutoCheckListener(this,
                        automaticDayDesc, automaticDaySpin, automaticNightDesc, automaticNightSpin);
                locationAutomatic.setOnCheckedChangeListener(checkboxListener);
                AutoSpinnerListener spinnerListener = new AutoSpinnerListener(this, automaticDaySpin,
                        automaticDayDesc, automaticNightDesc);
                automaticDaySpin.setOnItemSelectedListener(spinnerListener);
                automaticNightSpin.setOnItemSelectedListener(spinnerListener);
                // Listeners are attached first so these selections refresh both labels. The
                // defaults 4 and 8 map to position 2 in each spinner.
                automaticDaySpin.setSelection(settings.getInt("dayNightAutoDay", 4) - 2);
                automaticNightSpin.setSelection(settings.getInt("dayNightAutoNight", 8) - 6);
                automaticLayout.setVisibility(View.VISIBLE);
            }
        }

        // Return the modified dialog
        return builder.create();

    } // End of onCreateDialog()

    @Override
    public void onDestroy() {
        super.onDestroy();

        CalibreBoxApplication.warmUp();

    } // End of onDestroy()

    /**
     * The parameter shadows the field. The automatic checkbox depends only on night mode. The
     * spinners also need location permission and the checkbox to be checked.
     */
    private void updateAutomaticControls(boolean nightMode) {
        CheckBox locationAutomatic = dialogView.findViewById(R.id.themeNightmodeAutomaticCheck);
        Spinner automaticDaySpin = dialogView.findViewById(R.id.themeAutomaticSpinDay);
        Spinner automaticNightSpin = dialogView.findViewById(R.id.themeAutomaticSpinNight);
        boolean locationReady = AppSettings.locationGranted && nightMode;
        locationAutomatic.setEnabled(nightMode);
        automaticDaySpin.setEnabled(locationReady && locationAutomatic.isChecked());
        automaticNightSpin.setEnabled(locationReady && locationAutomatic.isChecked());
    }

    /**
     * Builds a fresh theme from the themeStyles entry at the packed index and copies four resolved
     * colours into the preview swatches. Example: selectedTheme 3 in night mode uses entry 7.
     */
    void updatePreview() {
        Resources.Theme theme = getResources().newTheme();
        theme.applyStyle(AppSettings.themeStyles[nightMode ?
                selectedTheme * 2 + 1 : selectedTheme * 2], true);
        // One TypedValue is reused, and each resolveAttribute call overwrites it before its data
        // is read.
        TypedValue val = new TypedValue();

        // Update primary color
        theme.resolveAttribute(R.attr.colorPrimary, val, true);
        dialogView.findViewById(R.id.themePickerPreview).setBackgroundColor(val.data);

        // Update primary dark color
        theme.resolveAttribute(R.attr.colorPrimaryDark, val, true);
        dialogView.findViewById(R.id.themePickerPreviewDark).setBackgroundColor(val.data);

        // Update accent color
        theme.resolveAttribute(R.attr.colorAccent, val, true);
        dialogView.findViewById(R.id.themePickerPreviewAccent).setBackgroundColor(val.data);

        // Update windowBackground color
        theme.resolveAttribute(android.R.attr.windowBackground, val, true);
        dialogView.findViewById(R.id.themePickerPreviewBackground).setBackgroundColor(val.data);

    } // End of updatePreview()

    /**
     * Writes a start or end time into the label, choosing by dayEnd. angle is the offset value
     * from a spinner. The time shows as "-" when permission or a location is missing. If there is
     * no current activity, the label is left unchanged.
     */
    void updateSunLabel(TextView description, int angle, boolean dayEnd) {
        BaseActivity activity = AppHolder.getCurrentActivity();
        if(activity == null)
            return;

        String timeString = "-";
        if(AppSettings.locationGranted) {
            // The times are computed once for the current moment and then reused for every later
            // label update while the dialog exists.
            if (sunTimes == null) {
                double[] location = new double[2];
                // computeTimes runs only when getLastLocation reports success and has filled both
                // array slots.
                if(AppUtils.getLastLocation(activity, location))
                    sunTimes = SolarCalculator.computeTimes(System.currentTimeMillis(),
                            location[0], location[1]);
            }
            if (sunTimes != null) {
                SolarCalculator.SunCalcResult result = SolarCalculator.computeSunCalc(sunTimes, angle);
                // Formatted as a short time in the default locale.
                timeString = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                        .format(dayEnd ? result.dayEnd : result.dayStart);
            }
        }

        description.setText(activity.getString(dayEnd ?
                R.string.theme_picker_automatic_day_end : R.string.theme_picker_automatic_day_start,
                timeString));

    } // End of updateSunLabel()

} // End of ThemePickerDialog class
