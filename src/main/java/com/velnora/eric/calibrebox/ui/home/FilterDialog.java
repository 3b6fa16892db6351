/*
 * Builds the library filter dialog, which copies the host activity's QueryFilter into checkboxes,
 * radio buttons, spinners, a rating bar and date labels, and writes the widget states back into
 * that filter when the user confirms. Three static date fields and pickerTarget are shared with
 * the nested DatePickerFragment, which stores the chosen date in the field pickerTarget selects
 * and updates the dialog's labels. Widget changes call refreshResultCount, which hands the dialog
 * to the library manager as a FilterProvider; getWhereClause reads the widgets and returns SQL,
 * and onResultCount shows the count. Custom column rules are read through getFilter and come back
 * from CustomFilterDialog through applyFilter.
 */
package com.velnora.eric.calibrebox.ui.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velnora.eric.calibrebox.CalibreBoxApplication;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.database.ColumnFilter;
import com.velnora.eric.calibrebox.database.IdList;
import com.velnora.eric.calibrebox.database.LibraryCursorManager;
import com.velnora.eric.calibrebox.database.QueryFilter;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.AppUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A single instance holds the QueryFilter being edited in filter and serves both as the
 * result-count provider and as the callback for custom column rules.
 */
public final class FilterDialog extends DialogFragment implements LibraryCursorManager.FilterProvider,
	CustomFilterDialog.FilterCallback
{
	/**
	 * Chosen dates in epoch milliseconds, where 0 means no date has been chosen. They are static
	 * so DatePickerFragment can reach them without a reference to the dialog, and they survive
	 * recreation only through the saved bundle.
	 */
	static long timestampFilter = 0;
	static long pubDateFilter = 0;
	static long modifiedFilter = 0;
	/**
	 * Selects the date the picker edits: 0 is the timestamp, 1 the publication date and 2 last
	 * modified. The label click listeners set it before they show the picker.
	 */
	static int pickerTarget = 0;
	/**
	 * Package-visible so DatePickerFragment can update labels and checkboxes on it; it is null
	 * until onCreateDialog inflates it, which readFilterValues checks.
	 */
	View dialogView;
	/**
	 * Filter being edited, taken from the host or newly created when the host has none.
	 */
	private QueryFilter filter;

	@Override
	@SuppressLint("InflateParams")
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AppUtils.logDialogView("FilterDialog");
		// Static fields outlive the dialog, so they are cleared first; otherwise dates picked in
		// an earlier dialog would reappear.
		modifiedFilter = 0;
		pubDateFilter = 0;
		timestampFilter = 0;
		if (savedInstanceState != null)
		{
			long[] dates = savedInstanceState.getLongArray("NewDateFilters");
			// Restores in the order onSaveInstanceState wrote them: timestamp, publication date,
			// last modified. An array of any other length is ignored and the dates stay 0.
			if (dates != null && dates.length == 3)
			{
				timestampFilter = dates[0];
				pubDateFilter = dates[1];
				modifiedFilter = dates[2];
			}
		}
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.fragment_filter_dialog, null);
		builder.setView(dialogView);
		// Set dialog title
		builder.setTitle(R.string.fragment_filter_title);
		// This cast throws ClassCastException if the activity does not implement FilterHost.
		filter= ((FilterHost) getActivity()).getFilter();
		if (filter == null)
			filter = new QueryFilter();
		// This must run after filter is set and dialogView is inflated, because it fills the
		// widgets from both.
		setupSpinners();
		if (AppSettings.isPro)
		{
			dialogView.findViewById(R.id.filter_enable_local_only).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.filter_local_only_radiogroup).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.filter_divider_pro_1).setVisibility(View.VISIBLE);
			// Custom column filtering is offered only when the library reports at least one
			// filterable column; the cursor is used just for its count and is then closed.
			Cursor cursor = AppHolder.getLibrary().getFilterableColumns();
			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					dialogView.findViewById(R.id.filter_divider_pro_2).setVisibility(View.VISIBLE);
					CheckBox box = dialogView.findViewById(R.id.filter_enable_custom);
					box.setVisibility(View.VISIBLE);
					if (filter != null)
						box.setChecked(filter.hasColumnFilter());
					TextView description = dialogView.findViewById(R.id.filter_custom_description);
					description.setText(filter.getColumnFilter().describe(getActivity()));
					description.setVisibility(View.VISIBLE);
					description.setOnClickListener(new CustomFilterClickListener(this));
				}
				cursor.close();
			}
		}
		builder.setPositiveButton(R.string.filter_set_filters, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				applyFilters(false);
			}
		})
			.setNegativeButton(R.string.filter_disable_all, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					applyFilters(true);
				}
			});
		// Shows a count for the widgets' initial state before the dialog appears.
		refreshResultCount();
		return builder.create();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Written in the same order that onCreateDialog reads them back.
		long[] dates = new long[3];
		dates[0] = timestampFilter;
		dates[1] = pubDateFilter;
		dates[2] = modifiedFilter;
		outState.putLongArray("NewDateFilters", dates);
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		CalibreBoxApplication.warmUp();
	}

	/**
	 * Reads the users filter selection and updates the filter in the host activity.
	 */
	public final void applyFilters(boolean disableAll)
	{
		// Disable all resets the filter instead of reading the widgets, so the host receives a
		// cleared filter.
		if (disableAll)
			filter.reset();
		else
			readFilterValues();
		// If handing the filter to the host throws, for example because the activity is not a
		// FilterHost, the exception is logged and the filter is saved in settings as the selected
		// filter instead.
		try
		{
			((FilterDialog.FilterHost) getActivity()).setFilter(filter);
		}
		catch (Exception e)
		{
			Crashlytics.logException(e);
			AppHolder.getSettings().setSelectedFilter(filter);
		}
	}

	/**
	 * Sets up the live count of how many books match the filter selection
	 */
	final void refreshResultCount()
	{
		// When peekLibrary returns null there is nothing to count and the label is cleared.
		// Otherwise the manager gets this dialog as its FilterProvider, whose getWhereClause and
		// onResultCount supply the query and receive the count.
		LibraryCursorManager libraryManager = AppHolder.peekLibrary();
		if (libraryManager != null)
			libraryManager.applyFilter(this);
		else
			((TextView) dialogView.findViewById(R.id.filter_result_count)).setText("");
	}

	@Override
	public final void onResultCount(int count)
	{
		// getString throws IllegalStateException once the fragment is detached, and the count is
		// then dropped.
		try
		{
			((TextView) dialogView.findViewById(R.id.filter_result_count)).setText(getString(R.string.filter_result_count, count));
		}
		catch (IllegalStateException e)
		{
			return;
		}
	}

	/**
	 * Gets the where clause for the library data from the current selection.
	 *
	 * @return the where clause.
	 */
	@Override
	public final String getWhereClause()
	{
		// The widgets are read first so the SQL matches what is on screen; this also writes the
		// widget values into filter.
		readFilterValues();
		return filter.toSql(false);
	}

	/**
	 * Loads formats from the database and provides them to a spinner adapter.
	 * Converts reading lists from {@link IdList.ListGroup} into spinner format.
	 */
	private void setupSpinners()
	{
		// The library's format list fixes the spinner positions that the restore loop further down
		// searches.
		String[] formats = AppHolder.getLibrary().getFormats();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, formats);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = dialogView.findViewById(R.id.filter_format_picker);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			// The first onItemSelected call is skipped so the selection made during setup does not
			// tick the format checkbox; every later selection ticks it and refreshes the count.
			boolean first = true;
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				try
				{
					if (! first)
					{
						((CheckBox) dialogView.findViewById(R.id.filter_enable_format)).setChecked(true);
						refreshResultCount();
					}
					else
						first = false;
				}
				catch (NullPointerException e)
				{
					((CheckBox) dialogView.findViewById(R.id.filter_enable_format)).setChecked(false);
				}

			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent)
			{
				((CheckBox) dialogView.findViewById(R.id.filter_enable_format)).setChecked(false);
			}

		});
		Spinner listSpinner = dialogView.findViewById(R.id.filter_spinner_readinglist);
		ArrayAdapter<String> listAdapter = null;
		String[] lists = null;
		// Reading lists come from plugin data. With no plugin data or no names, the reading-list
		// row is disabled, unchecked and hidden, and listAdapter stays null.
		if (AppHolder.getLibrary().getPluginData() != null)
			lists = AppHolder.getLibrary().getPluginData().getNames();
		if (lists != null && lists.length != 0)
		{
			listAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_dropdown_item, lists);
			listSpinner.setAdapter(listAdapter);
		}
		else
		{
			listSpinner.setEnabled(false);
			dialogView.findViewById(R.id.filter_enable_readinglist).setEnabled(false);
			((CheckBox) dialogView.findViewById(R.id.filter_enable_readinglist)).setChecked(false);
			dialogView.findViewById(R.id.filter_enable_readinglist).setVisibility(View.GONE);
			dialogView.findViewById(R.id.filter_divider_readinglist).setVisibility(View.GONE);
			listSpinner.setVisibility(View.GONE);
		}
		listSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			// Uses the same first-call skip as the format spinner.
			boolean first = true;

			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				try
				{
					if (! first)
					{
						((CheckBox) dialogView.findViewById(R.id.filter_enable_readinglist)).setChecked(true);
						refreshResultCount();
					}
					else
						first = false;
				}
				catch (NullPointerException e)
				{
					((CheckBox) dialogView.findViewById(R.id.filter_enable_readinglist)).setChecked(false);
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent)
			{
				((CheckBox) dialogView.findViewById(R.id.filter_enable_readinglist)).setChecked(false);
			}
		});
		if (filter != null)
		{
			((CheckBox) dialogView.findViewById(R.id.filter_enable_local_only)).setChecked(filter.localEnabled);
			((RadioButton) dialogView.findViewById(R.id.filter_local_only_invert)).setChecked(! filter.localInclude);
			String bookFormat = filter.bookFormat;

			// Restores the format only if the library lists it. For example, "PDF" found at index
			// 1 selects position 1 and the checkbox follows hasBookFormat, while a format missing
			// from the list leaves the box unchecked.
			if (bookFormat != null && formats.length != 0)
			{
				int index = -1;
				for (int i = 0; i < formats.length; i ++)
				{
					if (bookFormat.equals(formats[i]))
					{
						index = i;
						break;
					}
				}
				if (index >= 0)
				{
					spinner.setSelection(index);
					((CheckBox) dialogView.findViewById(R.id.filter_enable_format)).setChecked(filter.hasBookFormat());
				}
				else
					((CheckBox) dialogView.findViewById(R.id.filter_enable_format)).setChecked(false);
			}
			// The reading-list selection is restored only when the spinner has lists. An empty
			// stored name falls back to the plugin's default list, and an empty default name
			// leaves the spinner on its first item.
			if (listSpinner.isEnabled() && listAdapter != null)
			{
				((CheckBox) dialogView.findViewById(R.id.filter_enable_readinglist)).setChecked(filter.hasReadingList());
				if (!"".equals(filter.getReadingList()))
					listSpinner.setSelection(listAdapter.getPosition(filter.getReadingList()));
				else
				{
					IdList defaultList = AppHolder.getLibrary().getPluginData().getDefaultList();
					if (!"".equals(defaultList.name))
						listSpinner.setSelection(listAdapter.getPosition(defaultList.name));
				}
			}
			((CheckBox) dialogView.findViewById(R.id.filter_enable_pubdate)).setChecked(filter.hasPubDate());
			((RadioButton) dialogView.findViewById(R.id.filter_pubdate_invert)).setChecked(filter.pubDateBefore);
			// A nonzero date, already restored from the bundle, takes precedence over the filter's
			// saved date; the label shows it in the default locale's date format.
			if (pubDateFilter == 0 && filter.pubDate != null)
				pubDateFilter = filter.pubDate.getTime();
			if (pubDateFilter != 0)
			{
				TextView label = dialogView.findViewById(R.id.filter_pubdate_picker);
				label.setText(java.text.DateFormat.getDateInstance().format(new Date(pubDateFilter)));
			}
			((CheckBox) dialogView.findViewById(R.id.filter_enable_modified)).setChecked(filter.hasLastModified());
			((RadioButton) dialogView.findViewById(R.id.filter_modified_invert)).setChecked(filter.lastModifiedBefore);
			// Applies the same precedence to the last-modified date.
			if (modifiedFilter == 0 && filter.lastModified != null)
				modifiedFilter = filter.lastModified.getTime();
			if (modifiedFilter != 0)
			{
				TextView label = dialogView.findViewById(R.id.filter_modified_picker);
				label.setText(java.text.DateFormat.getDateInstance().format(new Date(modifiedFilter)));
			}
			((CheckBox) dialogView.findViewById(R.id.filter_enable_timestamp)).setChecked(filter.hasTimestamp());
			((RadioButton) dialogView.findViewById(R.id.filter_timestamp_invert)).setChecked(filter.timestampBefore);
			// Applies the same precedence to the timestamp.
			if (timestampFilter == 0 && filter.timestamp != null)
				timestampFilter = filter.timestamp.getTime();
			if (timestampFilter != 0)
			{
				TextView label = dialogView.findViewById(R.id.filter_timestamp_picker);
				label.setText(java.text.DateFormat.getDateInstance().format(new Date(timestampFilter)));
			}
			((CheckBox) dialogView.findViewById(R.id.filter_enable_rating)).setChecked(filter.hasRating());
			((RadioButton) dialogView.findViewById(R.id.filter_rating_invert)).setChecked(filter.ratingBelow);
			// A negative rating leaves the bar at its layout default.
			if (filter.rating >= 0)
				((RatingBar) dialogView.findViewById(R.id.filter_rating_picker)).setRating(filter.rating);
		}
		// Each date label sets pickerTarget before it shows the picker, because the picker decides
		// which static field to edit from that value alone.
		dialogView.findViewById(R.id.filter_timestamp_picker).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pickerTarget = 0;
				new DatePickerFragment(FilterDialog.this).show(getFragmentManager(), "datePickerTimestamp");
			}
		});
		dialogView.findViewById(R.id.filter_pubdate_picker).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pickerTarget = 1;
				new DatePickerFragment(FilterDialog.this).show(getFragmentManager(), "datePickerPubdate");
			}
		});
		dialogView.findViewById(R.id.filter_modified_picker).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pickerTarget = 2;
				new DatePickerFragment(FilterDialog.this).show(getFragmentManager(), "datePickerModified");
			}
		});
		// Checks the nearest checkbox above the clicked option's row and refreshes the count
		View.OnClickListener radioClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Expects each radio button to sit in a group whose parent is the LinearLayout
				// column.
				ViewGroup row = (ViewGroup) v.getParent();
				LinearLayout column = (LinearLayout) row.getParent();
				// The first loop finds the group's index by scanning from the end, and the second
				// walks up from there to the nearest CheckBox. With children CheckBox, RadioGroup,
				// CheckBox, RadioGroup, a click in the group at 3 stops the first loop at 3 and
				// ticks the CheckBox at 2. If the group is not found, the first loop ends at 0.
				int position = column.getChildCount();
				while(position > 0)
				{
					position--;
					if (column.getChildAt(position) == row)
						break;
				}
				while(position >= 0)
				{
					if (column.getChildAt(position) instanceof CheckBox)
					{
						CheckBox check = (CheckBox) column.getChildAt(position);
						check.setChecked(true);
						break;
					}
					position--;
				}
				refreshResultCount();
			}
		};
		View.OnClickListener resultListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				refreshResultCount();
			}
		};
		// Only direct children of the scroll view's single child are wired: buttons inside
		// RadioGroups get radioClickListener and checkboxes get resultListener. Widgets nested
		// deeper get neither.
		ViewGroup column = dialogView.findViewById(R.id.filter_dialog_scroll);
		column = (ViewGroup) column.getChildAt(0);
		for (int position = column.getChildCount() - 1; position >= 0; position --)
		{
			if (column.getChildAt(position) instanceof RadioGroup)
			{
				RadioGroup group = (RadioGroup) column.getChildAt(position);
				for(int buttonPosition = group.getChildCount() - 1; buttonPosition >= 0; buttonPosition--)
					group.getChildAt(buttonPosition).setOnClickListener(radioClickListener);
			}
			else if (column.getChildAt(position) instanceof CheckBox)
				column.getChildAt(position).setOnClickListener(resultListener);
		}
		((RatingBar) dialogView.findViewById(R.id.filter_rating_picker)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				// fromUser is false for the setRating call during setup, so a restored rating
				// neither ticks the box nor refreshes the count.
				if (fromUser)
				{
					((CheckBox) dialogView.findViewById(R.id.filter_enable_rating)).setChecked(true);
					refreshResultCount();
				}
			}
		});
	}

	private void readFilterValues()
	{
		// There is nothing to read before onCreateDialog has inflated the layout.
		if (dialogView == null)
			return;
		// All three dates are stored even when they are 0, which gives Date(0); whether each one
		// applies depends on the enabled flag set just below.
		filter.setTimestamp(new Date(timestampFilter));
		filter.setPubDate(new Date(pubDateFilter));
		filter.setLastModified(new Date(modifiedFilter));
		filter.setTimestampEnabled(((CheckBox) dialogView.findViewById(R.id.filter_enable_timestamp)).isChecked());
		filter.setPubDateEnabled(((CheckBox) dialogView.findViewById(R.id.filter_enable_pubdate)).isChecked());
		filter.setLastModifiedEnabled(((CheckBox) dialogView.findViewById(R.id.filter_enable_modified)).isChecked());
		filter.setTimestampBefore(((RadioButton) dialogView.findViewById(R.id.filter_timestamp_invert)).isChecked());
		filter.setPubDateBefore(((RadioButton) dialogView.findViewById(R.id.filter_pubdate_invert)).isChecked());
		filter.setLastModifiedBefore(((RadioButton) dialogView.findViewById(R.id.filter_modified_invert)).isChecked());
		// The rating is truncated to an int, so 3.5 stars becomes 3.
		filter.setRating((int) ((RatingBar) dialogView.findViewById(R.id.filter_rating_picker)).getRating());
		filter.setRatingEnabled(((CheckBox) dialogView.findViewById(R.id.filter_enable_rating)).isChecked());
		filter.setRatingBelow(((RadioButton) dialogView.findViewById(R.id.filter_rating_invert)).isChecked());
		View spinnerView = ((Spinner) dialogView.findViewById(R.id.filter_format_picker)).getSelectedView();
		String format = "";
		// The selected view may be null when the spinner is empty.
		if (spinnerView != null)
			format = ((TextView) spinnerView.findViewById(android.R.id.text1)).getText().toString();
		// The format filter is on only when its box is checked and a format is shown; an empty
		// format leaves bookFormat unchanged.
		filter.setFormatEnabled(((CheckBox) dialogView.findViewById(R.id.filter_enable_format)).isChecked() && ! "".equals(format));
		if (!"".equals(format))
			filter.setBookFormat(format);
		filter.setColumnFilterEnabled(((CheckBox) dialogView.findViewById(R.id.filter_enable_custom)).isChecked());
		filter.setLocalEnabled(((CheckBox) dialogView.findViewById(R.id.filter_enable_local_only)).isChecked());
		// Inclusion is read from the regular button, while setup sets the invert button from the
		// negation of localInclude.
		filter.setLocalInclude(((RadioButton) dialogView.findViewById(R.id.filter_local_only_regular)).isChecked());
		filter.setReadingListEnabled(((CheckBox) dialogView.findViewById(R.id.filter_enable_readinglist)).isChecked());
		// getSelectedItem gives null when the spinner has no adapter, which happens when no
		// reading lists exist.
		filter.setReadingList((String) ((Spinner) dialogView.findViewById(R.id.filter_spinner_readinglist)).getSelectedItem());
	}

	/**
	 * Shows a date picker dialog and puts the selected time into the static date field chosen by
	 * "pickerTarget", as well as the label text on the view and enabling the respective filter.
	 */
	@SuppressLint("ValidFragment")
	public static final class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
	{
		/**
		 * This is null when the framework recreates the picker through the no-arg constructor;
		 * onDateSet then looks the dialog up.
		 */
		private FilterDialog filterDialog;

		@SuppressLint("ValidFragment")
		public DatePickerFragment(FilterDialog filterDialog)
		{
			this.filterDialog = filterDialog;
		}

		/**
		 * Used when the framework recreates the picker; onDateSet then finds the filter dialog by
		 * its tag.
		 */
		public DatePickerFragment()
		{
		}

		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState)
		{
			int year, month, day;
			Calendar calendar = Calendar.getInstance();
			// The picker opens on the stored date for the current target, or on today when that
			// date is 0.
			if (pickerTarget == 0 && timestampFilter != 0)
				calendar.setTimeInMillis(timestampFilter);
			else if (pickerTarget == 1 && pubDateFilter != 0)
				calendar.setTimeInMillis(pubDateFilter);
			else if (pickerTarget == 2 && modifiedFilter != 0)
				calendar.setTimeInMillis(modifiedFilter);
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public final void onDateSet(DatePicker picker, int year, int month, int day)
		{
			Calendar calendar = Calendar.getInstance();
			// Calendar.getInstance carries the current time of day, so only the date is replaced.
			// DatePickerDialog and Calendar both count months from zero, so month passes through
			// unchanged.
			calendar.set(year, month, day);
			try
			{
				// If the reference was lost, the dialog is found under the tag "filter". Any
				// exception below, such as no dialog being found, ends the update without
				// refreshing the count.
				if (filterDialog == null)
					filterDialog = (FilterDialog) getFragmentManager().findFragmentByTag("filter");
				// The chosen date goes into the field that pickerTarget selects, its label is
				// updated and its checkbox is ticked so the date filter takes effect.
				if (pickerTarget == 0)
				{
					timestampFilter = calendar.getTimeInMillis();
					TextView label = filterDialog.dialogView.findViewById(R.id.filter_timestamp_picker);
					label.setText(java.text.DateFormat.getDateInstance().format(timestampFilter));
					((CheckBox) filterDialog.dialogView.findViewById(R.id.filter_enable_timestamp)).setChecked(true);
				}
				else if (pickerTarget == 1)
				{
					pubDateFilter = calendar.getTimeInMillis();
					TextView label = filterDialog.dialogView.findViewById(R.id.filter_pubdate_picker);
					label.setText(java.text.DateFormat.getDateInstance().format(pubDateFilter));
					((CheckBox) filterDialog.dialogView.findViewById(R.id.filter_enable_pubdate)).setChecked(true);
				}
				else if (pickerTarget == 2)
				{
					modifiedFilter = calendar.getTimeInMillis();
					TextView label = filterDialog.dialogView.findViewById(R.id.filter_modified_picker);
					label.setText(DateFormat.getDateInstance().format(modifiedFilter));
					((CheckBox) filterDialog.dialogView.findViewById(R.id.filter_enable_modified)).setChecked(true);
				}
				filterDialog.refreshResultCount();
			}
			catch(Exception e)
			{
				return;
			}
		}

	}

	@Override
	public final ColumnFilter getFilter()
	{
		// Returns the host's current column filter rather than the one in filter, so
		// CustomFilterDialog starts from the applied rules; with no host filter it gets new
		// ColumnFilter(0).
		if (((FilterHost) getActivity()).getFilter() != null)
			return ((FilterHost) getActivity()).getFilter().getColumnFilter();
		else
			return new ColumnFilter(0);
	}

	@Override
	public final void applyFilter(ColumnFilter filter)
	{
		// Receives the rules from CustomFilterDialog. The custom checkbox is ticked only when at
		// least one rule exists, and then the count is refreshed.
		this.filter.setColumnFilter(filter);
		((TextView) dialogView.findViewById(R.id.filter_custom_description)).setText(filter.describe(getActivity()));
		((CheckBox) dialogView.findViewById(R.id.filter_enable_custom)).setChecked(filter.rules.size() > 0);
		refreshResultCount();
	}

	/**
	 * The activity hosting this dialog must implement this interface, because onCreateDialog,
	 * getFilter and applyFilters cast to it.
	 */
	public interface FilterHost
	{
		void setFilter(QueryFilter newFilter);

		QueryFilter getFilter();
	}

}
