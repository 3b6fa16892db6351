/*
 * Builds the About dialog from an inflated layout. A checkbox shows the stored cookie consent and
 * passes each change to the application object. One text view shows build details formatted into
 * an HTML string resource, and another lists the entries of a string array. The negative button
 * dismisses the dialog and opens LicenseDialog, and the positive button only dismisses.
 * CalibreBoxApplication.warmUp() runs whenever the fragment is destroyed.
 */
package com.velnora.eric.calibrebox.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnora.eric.calibrebox.CalibreBoxApplication;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.AppUtils;

public final class AboutDialogFragment extends DialogFragment {

    @SuppressLint("InflateParams")
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {

        AppUtils.logDialogView("AboutDialog");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflating with a null root is what the InflateParams suppression covers; setView
        // attaches the view to the dialog afterwards.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_about, null);

        builder.setView(dialogView);
        builder.setTitle(R.string.about_dialog_title);

        final CheckBox consentField = dialogView.findViewById(R.id.about_cookiechoice);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not write consent back.
        consentField.setChecked(AppSettings.cookieConsent);
        consentField.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                ((CalibreBoxApplication) getActivity().getApplication()).setCookieConsent(checked);
            }
        });

        final TextView appInfo = dialogView.findViewById(R.id.about_appinfo);
        // Seven literal values fill the placeholders of about_appinfo_html in order. The build
        // type and flavor are upper-cased first, and the license line is picked by
        // AppSettings.isPro.
        appInfo.setText(Html.fromHtml(String.format(getString(R.string.about_appinfo_html),
                56,
                "2.6.2",
                "02 Apr 2019",
                "release".toUpperCase(),
                "prod".toUpperCase(),
                getString(AppSettings.isPro ? R.string.about_build_license_pro : R.string.about_build_license_free),
                "099f4ad")));

        // Each library entry gets a trailing <br/> so Html.fromHtml shows one per line; an empty
        // array leaves the text empty.
        String libList = "";
        for (final String lib : getResources().getStringArray(R.array.about_libs)) {
            libList += lib + "<br/>";
        }
        ((TextView) dialogView.findViewById(R.id.about_libs_text)).setText(Html.fromHtml(libList));

        builder.setNegativeButton(R.string.about_legal_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                // --> legal info dialog
                dialog.dismiss();
                // The license dialog is shown through this fragment's manager after its own dialog
                // is dismissed.
                new LicenseDialog().show(AboutDialogFragment.this.getFragmentManager(), "licenseDialog");
            }
        }).setPositiveButton(R.string.about_dismiss_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                // --> just dismiss
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // warmUp is called only after super.onDestroy has finished.
        CalibreBoxApplication.warmUp();
    }
}
