/*
 * Shows a dialog where the user can turn on a default download format and choose it from the
 * book_extensions list. Both choices are written to the "settings" preferences as soon as they
 * change, so the positive button only closes the dialog. The spinner's adapter and the extensions
 * array come from the same resource, so a spinner position indexes straight into extensions.
 */
package com.velnora.eric.calibrebox.ui.detail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.velnora.eric.calibrebox.CalibreBoxApplication;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.util.AppUtils;

public final class DefaultFormatDialog extends DialogFragment
{
	private SharedPreferences prefs;
	private String[] extensions;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AppUtils.logDialogView("DefaultFormatDialog");
		extensions = getContext().getResources().getStringArray(R.array.book_extensions);
		prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_default_format_picker, null);
		builder.setTitle(R.string.default_format_picker_title);
		// The null listener makes this button only dismiss the dialog, because nothing is left to
		// save by then.
		builder.setPositiveButton(R.string.default_format_picker_positive_button, null);
		builder.setView(view);
		final CheckBox enableBox = view.findViewById(R.id.default_format_enable);
		enableBox.setChecked(prefs.getBoolean("enableDefaultDownloadFormat", false));
		enableBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				// The checkbox state is saved on every click rather than when the dialog closes.
				prefs.edit().putBoolean("enableDefaultDownloadFormat", enableBox.isChecked()).apply();
			}
		});
		final Spinner spinner = view.findViewById(R.id.default_format_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.book_extensions, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		final String format = prefs.getString("defaultDownloadFormat", "EPUB");
		// Linear search for the stored format, which defaults to "EPUB" when nothing is stored; a
		// format found at index 2 stops the loop with i = 2.
		int i = 0;
		while (i < extensions.length && ! extensions[i].equals(format))
			i++;
		spinner.setSelection(i);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				// The position maps directly to extensions because the adapter was built from the
				// same array resource.
				prefs.edit().putString("defaultDownloadFormat", extensions[position]).apply();
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent)
			{
				return;
			}
		});
		return builder.create();
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		CalibreBoxApplication.warmUp();
	}
}
