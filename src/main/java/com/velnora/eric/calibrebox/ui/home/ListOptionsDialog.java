package com.velnora.eric.calibrebox.ui.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.velnora.eric.calibrebox.CalibreBoxApplication;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.database.IdList;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.AppUtils;

/**
 * Dialog with options for the book list: the long click action, the number of
 * grid columns and the highlighted reading list.  The host must implement the
 * {@link ListOptionsHost} methods.
 */
public final class ListOptionsDialog extends DialogFragment {
	private Spinner longClickSpinner;
	private Spinner gridColsSpinner;
	private Spinner readingListSpinner;

	private View dialogView;

	/**
	 * Returns the stored value of what action is needed when an element is long clicked.
	 *
	 * @param context context used to read the shared preferences
	 * @return The int showing what action is bound to the long click event
	 */
	public static int getLongClickActionMode(Context context) {
		// -2 means never set, which shows the location hint; -1 means the user turned long click
		// off. Any other value is an index into the full action list, where 6 is the
		// extended-features entry.
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("longClickActionMode", -2);
	}

	/**
	 * Returns the preferred number of columns for the grid view.
	 *
	 * @param context context used to read the shared preferences
	 * @return the number of columns to show
	 */
	public static int getGridViewNumCols (Context context) {
		// Defaults to 4 columns when nothing has been stored yet.
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("gridViewNumCols", 4);
	}

	/**
	 * Create the dialog view and fill in the current options.
	 *
	 * @param savedInstanceState saved state to restore from
	 * @return the dialog to show
	 */
	@SuppressLint("InflateParams")	//passing null for ViewGroup parameter colored as a mistake by AndroidStudio
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AppUtils.logDialogView("ListOptionsDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.fragment_list_options_dialog, null);
		builder.setView(dialogView);
		builder.setTitle(R.string.dialog_listoptions_title);

		final SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		longClickSpinner = dialogView.findViewById(R.id.long_click_actions_spinner);
		gridColsSpinner = dialogView.findViewById(R.id.grid_cols_spinner);

		final int currentActionLongClickMode = preferences.getInt("longClickActionMode", -2);

		CheckBox enableLongClick = dialogView.findViewById(R.id.enable_long_click);
		// Checked only when a real action is stored, not for -2 or -1.
		enableLongClick.setChecked(currentActionLongClickMode != -2 && currentActionLongClickMode != -1);
		longClickSpinner.setEnabled(currentActionLongClickMode != -2 && currentActionLongClickMode != -1);

		//Default is location dialog
		if(currentActionLongClickMode == -2) dialogView.findViewById(R.id.dialog_location_hint).setVisibility(View.VISIBLE);

		ArrayAdapter<String> longClickAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
		longClickSpinner.setAdapter(longClickAdapter);
		longClickAdapter.add(this.getString(R.string.fab_download));
		longClickAdapter.add(this.getString(R.string.fab_download_direct));
		longClickAdapter.add(this.getString(R.string.fab_reload));
		longClickAdapter.add(this.getString(R.string.fab_reload_direct));
		longClickAdapter.add(this.getString(R.string.fab_delete));
		longClickAdapter.add(this.getString(R.string.dialog_listoptions_action_download_delete));

		if (AppSettings.isPro)
			longClickAdapter.add(this.getString(R.string.fab_s2k));

		longClickAdapter.add(this.getString(R.string.fab_share));

		//Without extended features the option at position 6 is missing, so later modes move up by one
		if(currentActionLongClickMode != -2 && (currentActionLongClickMode != 6 || AppSettings.isPro)) {
			if (currentActionLongClickMode > 6 && !AppSettings.isPro) {
				longClickSpinner.setSelection(currentActionLongClickMode - 1);
			} else {
				longClickSpinner.setSelection(currentActionLongClickMode);
			}
		}

		ArrayAdapter<String> gridColsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
		gridColsSpinner.setAdapter(gridColsAdapter);
		for (int i = 2; i <= 10; i++) {
			gridColsAdapter.add(i + " " + this.getString(R.string.dialog_listoptions_columns));
		}

		// The first entry is 2 columns, so the position is count minus 2; for example, 4 columns
		// selects position 2.
		gridColsSpinner.setSelection(getGridViewNumCols(getActivity()) - 2);


		//Handle the spinner for the extra plugins, e.g. Reading list
		readingListSpinner = dialogView.findViewById(R.id.highlight_readinglist_spinner);
		// Stays null when the library has no plugin data, which disables the reading list
		// controls.
		String readingLists[] = null;
		if(AppHolder.getLibrary().getPluginData() != null)
			readingLists = AppHolder.getLibrary().getPluginData().getNames();	//Reading list plugin
		if(readingLists == null || readingLists.length == 0) {
			readingListSpinner.setEnabled(false);
			dialogView.findViewById(R.id.highlight_readinglist_check).setEnabled(false);

		} else {
			final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(),
					android.R.layout.simple_spinner_dropdown_item, readingLists);
			readingListSpinner.setAdapter(spinnerArrayAdapter);

			// An empty string means no list is highlighted; otherwise the checkbox starts checked
			// on that list.
			if(!"".equals(AppHolder.getSettings().getSelectedHighlightList())){
				CheckBox readingListCheck = dialogView.findViewById(R.id.highlight_readinglist_check);
				readingListCheck.setChecked(true);
				readingListSpinner.setSelection(spinnerArrayAdapter.getPosition(AppHolder.getSettings().getSelectedHighlightList()));

			} else {
				// With nothing highlighted, the default reading list is preselected but the
				// checkbox stays unchecked.
				IdList defaultList = AppHolder.getLibrary().getPluginData().getDefaultList();
				if(!"".equals(defaultList.name)) {
					readingListSpinner.setSelection(spinnerArrayAdapter.getPosition(defaultList.name));
				}
			}
		}

		// All options are saved only on the positive button; dismissing the dialog changes
		// nothing.
		builder.setPositiveButton(R.string.dialog_listoptions_positive_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				//Action after long click
				if(!((CheckBox) dialogView.findViewById(R.id.enable_long_click)).isChecked()) {
					// Stores -1, not -2, so the location hint no longer shows as the default.
					preferences.edit().putInt("longClickActionMode",-1).apply();
				} else if(longClickSpinner.getSelectedItemPosition() != -1){

					int selected = longClickSpinner.getSelectedItemPosition();
					// Reverses the mapping used when reading: without extended features, position
					// 6 stores mode 7.
					if(selected >= 6 && !AppSettings.isPro)
						selected = selected + 1;

					preferences.edit().putInt("longClickActionMode", selected).apply();
				}

				//Number of columns for grid view
				if(gridColsSpinner.getSelectedItemPosition() != -1){
					// Adds back the offset of 2; for example, position 2 stores 4 columns.
					preferences.edit().putInt("gridViewNumCols", gridColsSpinner.getSelectedItemPosition() + 2).apply();
					((ListOptionsHost)getActivity()).onGridColumnsChanged();
				}

				//Get the reading list if needed
				if(!((CheckBox) dialogView.findViewById(R.id.highlight_readinglist_check)).isChecked()) {
					// The empty string clears the highlighted list.
					AppHolder.getSettings().setSelectedHighlightList("");
				} else {
					AppHolder.getSettings().setSelectedHighlightList((String)readingListSpinner.getSelectedItem());
				}
			}
		});

		//The long click spinner is only enabled while long click is enabled
		((CheckBox)dialogView.findViewById(R.id.enable_long_click)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				longClickSpinner.setEnabled(isChecked);
			}
		});

		return builder.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CalibreBoxApplication.warmUp();
	}

	/**
	 * Methods that all hosts of the {@link ListOptionsDialog} interface need to implement.
	 */
	public interface ListOptionsHost {
		@SuppressWarnings("EmptyMethod")
		void onGridColumnsChanged();
	}
}
