/*
 * Reads the raw legal text as HTML, shows it in a padded, link-enabled text view inside a scroll
 * view, and wraps that in an alert dialog, building every view anew on each call.
 */
package com.velnora.eric.calibrebox.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.util.AppUtils;

/**
 * Legal information: the licences of the app and of the libraries it uses, read from R.raw.legal.
 */
public final class LicenseDialog extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        AppUtils.logDialogView("LicenseDialog");

        // Converts 24 dp to pixels, so a density of 2.0 gives 48 px; the bottom padding stays 0.
        int padding = (int) (getResources().getDisplayMetrics().density * 24);
        TextView legalText = new TextView(getActivity());
        legalText.setPadding(padding, padding, padding, 0);
        legalText.setText(Html.fromHtml(AppUtils.readRawResource(getActivity(), R.raw.legal)));
        // Without this movement method the links parsed from the HTML would not respond to taps.
        legalText.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scroller = new ScrollView(getActivity());
        scroller.addView(legalText);

        // A null button listener still dismisses the dialog when the button is pressed.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about_legal_button)
                .setView(scroller)
                .setPositiveButton(R.string.about_dismiss_button, null)
                .create();
    }
}
