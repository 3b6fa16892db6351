package com.velnora.eric.calibrebox.ui.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.velnora.eric.calibrebox.CalibreBoxApplication;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.database.LibraryCursorManager;
import com.velnora.eric.calibrebox.database.QuerySorter;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.AppUtils;

/**
 * Dialog listing the columns, including sortable custom columns, on which to sort the library.
 * Allows sorting in ascending or descending order. The chosen sort is handed to
 * the host as a {@code QuerySorter}.
 */
public final class SortDialog extends DialogFragment {

	/**
	 * Follows the custom checkbox and decides which of the two positions the spinner writes to.
	 */
	private boolean customSort;
	private Spinner sortSpinner;
	private View dialogView;
	private ArrayAdapter<String> sortAdapter;
	private String[] orderByDescriptions;
	private String[] customColumnNames;
	private int[] customColumnIds;
	/**
	 * The two lists keep separate positions, so switching between them restores each one's
	 * selection.
	 */
	private int standardPosition = 0;
	private int customPosition = 0;

	/**
	 * Create the dialog view and fill in the current sort.
	 *
	 * @param savedInstanceState saved state to restore from
	 * @return the dialog to show
	 */
	@SuppressLint("InflateParams") //passing null for ViewGroup parameter colored as a mistake by AndroidStudio
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AppUtils.logDialogView("SortDialog");
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.fragment_sort_dialog, null);
		builder.setView(dialogView);
		builder.setTitle(R.string.toolbar_sort_title);

		//Remove the custom column sort option if necessary
		if(!AppSettings.isPro)
			dialogView.findViewById(R.id.sort_custom).setVisibility(View.GONE);


		sortSpinner = dialogView.findViewById(R.id.sort_id_spinner);
		sortAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setAdapter(sortAdapter);
		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// The spinner shares one adapter for both lists, so the position goes to whichever
				// list is shown.
				if(customSort) customPosition = position;
				else standardPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if(customSort) customPosition = 0;
		else standardPosition = 0;
			}
		});

		orderByDescriptions = getActivity().getResources().getStringArray(R.array.sql_order_by_descriptions);

		LibraryCursorManager library = AppHolder.getLibrary();
		// Rows carry the name and id columns read below.
		Cursor customCursor = library.database.query(library.context.getString(R.string.sql_sortable_custom_columns), "", 0);
		if(customCursor != null) {
			customColumnNames = new String[customCursor.getCount()];
			customColumnIds = new int[customCursor.getCount()];
			// On an empty cursor isAfterLast is true at once, so the loop is skipped and both
			// arrays stay empty.
			customCursor.moveToFirst();
			int i = 0;
			while(!customCursor.isAfterLast()) {
				customColumnNames[i] = customCursor.getString(customCursor.getColumnIndex("name"));
				customColumnIds[i] = customCursor.getInt(customCursor.getColumnIndex("id"));
				i++;
				customCursor.moveToNext();
			}
			customCursor.close();
		} else {
			customColumnNames = new String[0];
			customColumnIds = new int[0];
		}

		QuerySorter current = ((SortHost)getActivity()).getCurrentSort();
		if(current != null) {
			customSort = current.hasCustomColumn();
			((CheckBox) dialogView.findViewById(R.id.sort_descending)).setChecked(current.descending);
			((CheckBox) dialogView.findViewById(R.id.sort_custom)).setChecked(current.hasCustomColumn());
			// customPosition stays 0 if the stored custom column id is not among the sortable
			// columns.
			for(int i=0;i<customColumnIds.length;i++) {
				if(customColumnIds[i] == current.customColumn) {
					customPosition = i;
					break;
				}
			}
			// Index into orderByDescriptions.
			standardPosition = current.column;

		} else {
			customSort = false;
			((CheckBox) dialogView.findViewById(R.id.sort_descending)).setChecked(false);
			((CheckBox) dialogView.findViewById(R.id.sort_custom)).setChecked(false);
			customPosition = 0;
			standardPosition = 0;
		}

		//Disable custom sort check box if the library has no sortable custom columns
		if(customColumnNames.length == 0) {
			((CheckBox) dialogView.findViewById(R.id.sort_custom)).setChecked(false);
			// The box's listener is not attached yet, so the flag is cleared here.
			customSort = false;
			// With no sortable custom columns, the box is unchecked and disabled so the empty list
			// cannot be shown.
			dialogView.findViewById(R.id.sort_custom).setEnabled(false);
		}

		//Fill the spinner with the custom columns or the standard sort options
		if(current != null && current.hasCustomColumn()  && customColumnNames.length > 0) {
			sortAdapter.addAll(customColumnNames);
			sortSpinner.setSelection(customPosition);
		} else {
			sortAdapter.addAll(orderByDescriptions);	//Add the standard ones
			sortSpinner.setSelection(standardPosition);
		}

		builder.setPositiveButton(R.string.toolbar_sort_title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				QuerySorter newSort = new QuerySorter();
				newSort.customColumnEnabled = customSort;
				newSort.descending = ((CheckBox) dialogView.findViewById(R.id.sort_descending)).isChecked();
				// -1 when there is no custom column at that position, for example in a library
				// with none.
				newSort.customColumn = customColumnIds.length > customPosition ? customColumnIds[customPosition] : -1;
				// Both positions are handed over whichever list is shown; customColumnEnabled
				// tells which one applies.
				newSort.column = standardPosition;

				((SortHost)getActivity()).onSortChanged(newSort);
			}
		});

		((CheckBox)dialogView.findViewById(R.id.sort_custom)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Set before the adapter is swapped, so that onItemSelected, fired by the new
				// selection, writes to the position of the list now shown.
				customSort = isChecked;
				sortAdapter.clear();
				sortAdapter.addAll(isChecked ? customColumnNames : orderByDescriptions);
				sortSpinner.setSelection(isChecked ? customPosition : standardPosition);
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
	 * Methods that all hosts of the {@link SortDialog} interface need to implement.
	 */
	public interface SortHost {
		void onSortChanged(QuerySorter sorter);
		QuerySorter getCurrentSort();

	}
}
