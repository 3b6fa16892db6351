/*
 * Builds a dialog that edits a copy of the library's column filter, one row per filterable custom
 * column. Each row is chosen by the column's datatype (enumeration spinner, numeric range bar,
 * date pair, yes/no radio group or comma-separated text) and tagged with a FilterRow. The
 * listeners turn each edit into a ColumnFilter.Rule with low and high strings, put it into
 * currentFilter and call refreshResults, which asks the library to run the filter through this
 * FilterProvider and show the match count. The OK button hands currentFilter to the fragment
 * tagged "filter", while "reset all" clears every row without closing the dialog.
 */
package com.velnora.eric.calibrebox.ui.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnora.eric.calibrebox.CalibreBoxApplication;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.database.ColumnFilter;
import com.velnora.eric.calibrebox.database.LibraryCursorManager;
import com.velnora.eric.calibrebox.database.ProgressScale;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppUtils;
import com.edmodo.rangebar.RangeBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lives only while shown; the working filter survives recreation as a string in the saved-state
 * bundle, and the callback fragment is looked up by tag each time instead of being held.
 */
public final class CustomFilterDialog extends DialogFragment implements LibraryCursorManager.FilterProvider {
	/**
	 * Implemented by the fragment tagged "filter": getFilter supplies the starting rules and
	 * applyFilter receives the edited filter when OK is pressed.
	 */
	public interface FilterCallback {
		void applyFilter(ColumnFilter filter);
		ColumnFilter getFilter();
	}

	/**
	 * Per-column state stored as the tag of its row view, which is how every shared listener finds
	 * its column from the view it was fired on; numericRange is set only for range rows, lowView
	 * and highView only for range and date rows.
	 */
	private final class FilterRow {
		public int rowId;
		public String valueType;
		public String columnName;
		public ProgressScale numericRange;
		public TextView lowView;
		public TextView highView;
	}

	/**
	 * Reaches the row view two parents up from the reset button and empties its text box, which
	 * makes TextChangeWatcher remove the column's rule and refresh.
	 */
	private final class TextResetClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			((MultiAutoCompleteTextView) ((View) v.getParent().getParent()).findViewById(R.id.col_text_multi_autocomplete)).setText("");
		}
	}

	/**
	 * A text rule keeps its value in high for "require" and in low for "exclude", so switching the
	 * radio moves the existing value to the other end without changing it.
	 */
	private final class TextCheckedListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public final void onCheckedChanged(RadioGroup group, int checkedId) {
			FilterRow filterItem = (FilterRow) ((View) group.getParent()).getTag();
			// Rows without a FilterRow tag are ignored.
			if(filterItem != null) {
				ColumnFilter.Rule columnRule = currentFilter.getRule(filterItem.rowId);
				if(columnRule == null) {
					columnRule = new ColumnFilter.Rule();
					columnRule.type = ColumnFilter.columnType(filterItem.valueType);
					columnRule.column = filterItem.rowId;
				}
				// At most one of high and low is set, so this picks whichever holds the value; for
				// a brand-new rule both are null and the rule is stored empty.
				String newValue = columnRule.high != null ? columnRule.high : columnRule.low;
				if(checkedId != R.id.col_text_exclude) {
					columnRule.high = newValue; columnRule.low = null;
				} else {
					columnRule.high = null; columnRule.low = newValue;
				}
				currentFilter.putRule(columnRule);
				refreshResults();
			}
		}
	}

	/**
	 * One watcher per text row, holding that row's view and the column's allowed values so typed
	 * words can be checked against them.
	 */
	private final class TextChangeWatcher implements TextWatcher {
		private View rowView;
		private List<String> allowedValues;

		public TextChangeWatcher(View rowView, List<String> allowedValues) {
			this.rowView = rowView;
			this.allowedValues = allowedValues;
		}

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public final void afterTextChanged(Editable s) {
			FilterRow filterItem = (FilterRow) rowView.getTag();
			// Clearing the box removes the rule outright rather than storing an empty one.
			if(s.length() == 0) {
				currentFilter.removeRule(filterItem.rowId);
				refreshResults();
				return;
			}
			ColumnFilter.Rule columnRule = currentFilter.getRule(filterItem.rowId);
			if(columnRule == null) {
				columnRule = new ColumnFilter.Rule();
				columnRule.type = ColumnFilter.columnType(filterItem.valueType);
				columnRule.column = filterItem.rowId;
			}
			// Splits on a comma with an optional space, so "Fiction, Poetry,Drama" gives three
			// words; a trailing ", " from the tokenizer yields no empty word because split drops
			// trailing empties.
			String[] newValues = s.toString().split(", ?");
			StringBuilder newValue = new StringBuilder(newValues.length * 15);
			for(int i = 0; i < newValues.length; i++) {
				// Only exact allowed values are kept, so a half-typed word such as "Fic" is
				// dropped; each kept word gets ", " appended, making "Fiction, Poetry, " for two
				// matches.
				if(allowedValues.indexOf(newValues[i]) != -1) {
					newValue.append(newValues[i]).append(", ");
				}
			}
			// If no word matched, the rule is removed, the same as an empty box.
			if(newValue.length() > 0) {
				if(((RadioButton)rowView.findViewById(R.id.col_text_require)).isChecked()) {
					columnRule.high = newValue.toString();
					columnRule.low = null;
				} else {
					columnRule.high = null;
					columnRule.low = newValue.toString();
				}
				currentFilter.putRule(columnRule);
			} else {
				currentFilter.removeRule(filterItem.rowId);
			}
			refreshResults();
		}
	}

	/**
	 * Same require/exclude swap as TextCheckedListener, with require in high and exclude in low.
	 */
	private final class EnumCheckedListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public final void onCheckedChanged(RadioGroup group, int checkedId) {
			FilterRow filterItem = (FilterRow) ((View) group.getParent()).getTag();
			if(filterItem != null) {
				ColumnFilter.Rule columnRule = currentFilter.getRule(filterItem.rowId);
				if(columnRule == null) {
					columnRule = new ColumnFilter.Rule();
					columnRule.type = ColumnFilter.columnType(filterItem.valueType);
					columnRule.column = filterItem.rowId;
				}
				String newValue = columnRule.high != null ? columnRule.high : columnRule.low;
				if(checkedId != R.id.col_enum_exclude) {
					columnRule.high = newValue; columnRule.low = null;
				} else {
					columnRule.high = null; columnRule.low = newValue;
				}
				currentFilter.putRule(columnRule);
				refreshResults();
			}
		}
	}

	/**
	 * Handles the enum spinner; the row view is the spinner's parent and carries the FilterRow.
	 */
	private final class EnumItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			View rowView = (View) parent.getParent();
			FilterRow filterItem = (FilterRow) rowView.getTag();
			// Position 0 is the added "disabled" entry, so picking it removes the rule.
			if(position != 0) {
				// The spinner's tag is the same array given to its adapter, placeholder included,
				// so position indexes it directly.
				String[] values = (String[]) parent.getTag();
				String enumVal = values[position];
				ColumnFilter.Rule columnRule = currentFilter.getRule(filterItem.rowId);
				if(columnRule == null) {
					columnRule = new ColumnFilter.Rule();
					columnRule.type = ColumnFilter.columnType(filterItem.valueType);
					columnRule.column = filterItem.rowId;
				}
				if(((RadioButton)rowView.findViewById(R.id.col_enum_require)).isChecked()) {
					columnRule.high = enumVal;
					columnRule.low = null;
				} else {
					columnRule.high = null;
					columnRule.low = enumVal;
				}
				currentFilter.putRule(columnRule);
			} else {
				currentFilter.removeRule(filterItem.rowId);
			}
			refreshResults();
		}

		@Override
		public final void onNothingSelected(AdapterView<?> parent) {}
	}

	/**
	 * Thumb index 0 stands for "no lower bound" and index stepCount for "no upper bound"; those
	 * ends store null, and the matching label is disabled to show the open end.
	 */
	private final class RangeBarHandler implements RangeBar.OnRangeBarChangeListener {
		@Override
		public final void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
			FilterRow filterItem = (FilterRow) ((View) rangeBar.getParent()).getTag();
			ColumnFilter.Rule columnRule = currentFilter.getRule(filterItem.rowId);
			if(columnRule == null) {
				columnRule = new ColumnFilter.Rule();
				columnRule.type = ColumnFilter.columnType(filterItem.valueType);
				columnRule.column = filterItem.rowId;
			}
			// The label always shows the formatted step value, even at an open end, while the rule
			// stores it only for inner positions; with 10 steps, thumbs at 3 and 10 store low as
			// the value of step 3 and high as null.
			String val = filterItem.numericRange.formatValue(leftThumbIndex);
			filterItem.lowView.setText(val);
			filterItem.lowView.setEnabled(leftThumbIndex != 0);
			if(leftThumbIndex == 0) {
				columnRule.low = null;
			} else {
				columnRule.low = val;
			}

			val = filterItem.numericRange.formatValue(rightThumbIndex);
			filterItem.highView.setText(val);
			filterItem.highView.setEnabled(rightThumbIndex != filterItem.numericRange.stepCount());
			if(rightThumbIndex == filterItem.numericRange.stepCount()) {
				columnRule.high = null;
			} else {
				columnRule.high = val;
			}

			currentFilter.putRule(columnRule);
			refreshResults();
		}
	}

	/**
	 * Moves both thumbs to the two ends, the positions RangeBarHandler reads as an unbounded
	 * range.
	 */
	private final class RangeResetClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			View rowView = (View) v.getParent().getParent();
			RangeBar rangebar = rowView.findViewById(R.id.col_rangebar);
			FilterRow filterItem = (FilterRow) rowView.getTag();
			rangebar.setThumbIndices(0, filterItem.numericRange.stepCount());
		}
	}

	/**
	 * Yes/no rows: "false" is stored as high "0", "true" as low "1", and "disabled" keeps the rule
	 * with both ends null; row setup reads the same encoding back by checking high before low.
	 */
	private final class BoolCheckedListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public final void onCheckedChanged(RadioGroup group, int checkedId) {
			View rowView = (View) group.getParent();
			FilterRow filterItem = (FilterRow) rowView.getTag();
			if(filterItem != null) {
				ColumnFilter.Rule columnRule = currentFilter.getRule(filterItem.rowId);
				if(columnRule == null) {
					columnRule = new ColumnFilter.Rule();
					columnRule.type = ColumnFilter.columnType(filterItem.valueType);
					columnRule.column = filterItem.rowId;
				}
				switch(checkedId) {
				case R.id.col_bool_false: columnRule.high = "0"; columnRule.low = null; break;
				case R.id.col_bool_true: columnRule.high = null; columnRule.low = "1"; break;
				default: columnRule.high = null; columnRule.low = null; break;
				}
				currentFilter.putRule(columnRule);
				refreshResults();
			}
		}
	}

	/**
	 * Removes the whole date rule and puts both fields back to the "pick date" prompt; with no
	 * rule there is nothing to reset and no refresh is run.
	 */
	private final class ClearDateClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			FilterRow filterItem = (FilterRow) ((View) v.getParent().getParent()).getTag();
			if(filterItem != null) {
				ColumnFilter.Rule rule = currentFilter.getRule(filterItem.rowId);
				if(rule != null) {
					currentFilter.removeRule(filterItem.rowId);
					filterItem.lowView.setText(R.string.filter_pickdate);
					filterItem.highView.setText(R.string.filter_pickdate);
					refreshResults();
				}
			}
		}
	}

	/**
	 * Clears only the pressed end of the date range, leaving the other; returning true consumes
	 * the long press so no click opens the picker afterwards.
	 */
	private final class DateFieldLongClickListener implements View.OnLongClickListener {
		@Override
		public final boolean onLongClick(View v) {
			FilterRow filterItem = (FilterRow) ((View) v.getParent().getParent()).getTag();
			if(filterItem != null) {
				ColumnFilter.Rule rule = currentFilter.getRule(filterItem.rowId);
				// Nothing to clear when no date has been picked for this column
				if(rule == null) {
					return true;
				}
				// Any view other than lowView is taken to be highView, since only these two get
				// this listener.
				if(v == filterItem.lowView) {
					rule.low = null;
					filterItem.lowView.setText(R.string.filter_pickdate);
				} else {
					rule.high = null;
					filterItem.highView.setText(R.string.filter_pickdate);
				}
				currentFilter.putRule(rule);
				refreshResults();
			}
			return true;
		}
	}

	/**
	 * Opens a date picker for the clicked end, seeded with that end's stored date, and on
	 * selection stores it as yyyy-MM-dd; a new rule is built here but only put into the filter
	 * once a date is chosen.
	 */
	private final class DateFieldClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			final FilterRow filterItem = (FilterRow) ((View) v.getParent().getParent()).getTag();
			if(filterItem != null) {
				ColumnFilter.Rule rule = currentFilter.getRule(filterItem.rowId);
				if(rule == null) {
					rule = new ColumnFilter.Rule();
					rule.type = ColumnFilter.columnType(filterItem.valueType);
					rule.column = filterItem.rowId;
				}
				final ColumnFilter.Rule finalRule = rule;
				new DatePickerFragment(v == filterItem.lowView ? rule.low : rule.high, new DatePickerFragment.DateSetCallback() {
					@Override
					public final void onDateSelected(Date date) {
						if(date == null) {
							return;
						}
						Date otherDate = null;
						// The other end is parsed back from its stored string; a parse failure
						// leaves otherDate null, so it is treated as unset.
						try {
							otherDate = v == filterItem.lowView
								? (finalRule.high == null ? null : CustomFilterDialog.this.storageFormat.parse(finalRule.high))
								: (finalRule.low == null ? null : CustomFilterDialog.this.storageFormat.parse(finalRule.low));
						} catch(Exception e) {}
						// With no other end, only the clicked end is set, whichever it is.
						if(otherDate == null) {
							if(v == filterItem.lowView) {
								filterItem.lowView.setText(CustomFilterDialog.this.displayFormat.format(date));
								finalRule.low = CustomFilterDialog.this.storageFormat.format(date);
							} else {
								filterItem.highView.setText(CustomFilterDialog.this.displayFormat.format(date));
								finalRule.high = CustomFilterDialog.this.storageFormat.format(date);
							}
						} else {
							// With both ends set, the pair is ordered regardless of which field
							// was clicked, so picking a low date later than the stored high swaps
							// them and the labels follow.
							Date low = date;
							Date high = otherDate;
							if(low.after(high)) {
								Date temp = low;
								low = high;
								high = temp;
							}
							finalRule.low = CustomFilterDialog.this.storageFormat.format(low);
							finalRule.high = CustomFilterDialog.this.storageFormat.format(high);
							filterItem.lowView.setText(CustomFilterDialog.this.displayFormat.format(low));
							filterItem.highView.setText(CustomFilterDialog.this.displayFormat.format(high));
						}
						currentFilter.putRule(finalRule);
						refreshResults();
					}
				}).show(CustomFilterDialog.this.getFragmentManager(), "datepicker");
			}
		}
	}

	/**
	 * Date picker with a callback; created through the two-argument constructor from
	 * DateFieldClickListener.
	 */
	@SuppressLint("ValidFragment")
	public static final class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		public interface DateSetCallback {
			void onDateSelected(Date date);
		}

		private DateSetCallback dateCallback;
		private String initialDate = null;

		@SuppressLint("ValidFragment")
		public DatePickerFragment(String initialDate, DateSetCallback dateCallback) {
			super();
			this.initialDate = initialDate;
			this.dateCallback = dateCallback;
		}

		/**
		 * Used when the framework recreates the picker. Its callback belonged to the views it was
		 * opened from, so the recreated picker closes.
		 */
		public DatePickerFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A framework-recreated instance has no callback, so it closes at once rather than
			// failing in onDateSet.
			if (dateCallback == null) dismiss();
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar calendar = Calendar.getInstance();
			// Starts on today unless the initial string parses as yyyy-MM-dd, the format the
			// dialog stores; a bad string silently falls back to today.
			if(initialDate != null) {
				try {
					calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(initialDate));
				} catch(Exception e) {}
			}
			return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public final void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar calendar = Calendar.getInstance();
			// Calendar.set keeps the current time of day, which the yyyy-MM-dd storage format then
			// drops; month is zero-based for both DatePicker and Calendar, so it passes through
			// unchanged.
			calendar.set(year, month, day);
			dateCallback.onDateSelected(calendar.getTime());
		}
	}

	/**
	 * The working filter all listeners edit; it is restored from saved state or taken from the
	 * callback's filter in onCreateDialog, before any row is built.
	 */
	private ColumnFilter currentFilter = null;
	private AlertDialog dialog;
	private TextCheckedListener textRadioListener;
	private TextResetClickListener textResetListener;
	private EnumCheckedListener enumRadioListener;
	private EnumItemSelectedListener enumItemListener;
	private BoolCheckedListener boolListener;
	private RangeBarHandler rangeBarHandler;
	private RangeResetClickListener rangeResetListener;
	private DateFieldClickListener dateClickListener;
	private ClearDateClickListener dateClearListener;
	private DateFieldLongClickListener dateLongClickListener;
	private LinearLayout filterContainer;
	/**
	 * Set during "reset all" so each row's reset does not query the library; one refresh runs at
	 * the end.
	 */
	private boolean suppressUpdates = false;
	/**
	 * Shows the match count, overlaid at the bottom of the dialog content.
	 */
	private TextView countView;

	@SuppressLint("InflateParams")
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		AppUtils.logDialogView("LibraryPickerDialog");
		if(savedInstanceState != null) {
			// A missing key and an empty string are handled alike: nothing is restored.
			String restored = savedInstanceState.getString("currentFilterSettings", "");
			if(!"".equals(restored)) {
				currentFilter = ColumnFilter.parse(restored);
			}
			// Cleared after reading so the saved filter is not passed on to the superclass
			// handling.
			savedInstanceState.clear();
		}
		if(currentFilter == null) {
			// The dialog works on the object returned by copy(), so edits reach the callback only
			// when OK is pressed.
			currentFilter = getCallback().getFilter().copy();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		filterContainer = new LinearLayout(getActivity());
		filterContainer.setOrientation(LinearLayout.VERTICAL);

		ScrollView scrollableArea = new ScrollView(getActivity());
		// The container must be added to the ScrollView before reading its layout params, which
		// are then FrameLayout params, so the cast below holds.
		scrollableArea.addView(filterContainer);

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) filterContainer.getLayoutParams();
		layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		// Margins scale with screen density, e.g. a density of 2.0 gives 24 px above and below.
		layoutParams.topMargin = layoutParams.bottomMargin = (int)(getActivity().getResources().getDisplayMetrics().density * 12);
		filterContainer.setLayoutParams(layoutParams);

		countView = new TextView(getActivity());
		// The one-argument setTextAppearance exists only from API level 23 (M); older devices need
		// the Context form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			countView.setTextAppearance(android.R.style.TextAppearance_Small);
		} else {
			countView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
		}
		countView.setTextSize(12f);
		countView.setEllipsize(TextUtils.TruncateAt.START);
		countView.setGravity(Gravity.RIGHT);
		countView.setPadding(0, 0, (int) (16 * getResources().getDisplayMetrics().density), 0);

		FrameLayout wrapper = new FrameLayout(getActivity());
		wrapper.addView(scrollableArea, 0);
		wrapper.addView(countView, 1);

		layoutParams = (FrameLayout.LayoutParams) scrollableArea.getLayoutParams();
		// Leaves room at the bottom so the count text, aligned to the bottom of the same frame,
		// does not cover the last row.
		layoutParams.bottomMargin = (int) (16 * getResources().getDisplayMetrics().scaledDensity);
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		scrollableArea.setLayoutParams(layoutParams);

		layoutParams = (FrameLayout.LayoutParams) countView.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.BOTTOM;
		countView.setLayoutParams(layoutParams);

		builder.setView(wrapper);
		builder.setTitle(R.string.custom_filter_dislog_title);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Set up filters

		Cursor columnCursor = AppHolder.getLibrary().getFilterableColumns();
		List<FilterRow> filterableColumns;
		// A null cursor yields no rows, leaving only the buttons and count.
		if(columnCursor != null) {
			filterableColumns = new ArrayList<FilterRow>(columnCursor.getCount());
			if(columnCursor.moveToFirst()) {
				// Columns are read by name: id, name and datatype.
				final int idCol = columnCursor.getColumnIndex("id");
				final int nameCol = columnCursor.getColumnIndex("name");
				final int valCol = columnCursor.getColumnIndex("datatype");
				while(!columnCursor.isAfterLast()) {
					FilterRow row = new FilterRow();
					row.rowId = columnCursor.getInt(idCol);
					row.valueType = columnCursor.getString(valCol);
					row.columnName = columnCursor.getString(nameCol);
					filterableColumns.add(row);
					columnCursor.moveToNext();
				}
			}
			columnCursor.close();
		} else {
			filterableColumns = new ArrayList<FilterRow>(0);
		}

		View fieldView;
		if(filterableColumns.size() > 0) {
			for(int i = 0; i < filterableColumns.size(); i++) {
				fieldView = null;
				FilterRow filterItem = filterableColumns.get(i);
				ColumnFilter.Rule columnRule = currentFilter.getRule(filterItem.rowId);
				// Unknown datatypes, and columns with no usable values, leave fieldView null and
				// get no row.
				switch(filterItem.valueType) {
				case "enumeration":
					String[] enumValues = AppHolder.getLibrary().getCustomEnumValues(filterItem.rowId);
					// An enumeration with no values gets no row.
					if(enumValues.length == 0) {
						break;
					}
					fieldView = inflater.inflate(R.layout.custom_filter_settings_enum, null);
					fieldView.setTag(filterItem);
					// Ajoute en tête une valeur spéciale pour la sélection "vide"
					String[] valuesWithDisabled = new String[enumValues.length + 1];
					valuesWithDisabled[0] = getString(R.string.custom_filter_enum_disabled);
					System.arraycopy(enumValues, 0, valuesWithDisabled, 1, enumValues.length);
					enumValues = valuesWithDisabled;

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, enumValues);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					Spinner enumSpinner = fieldView.findViewById(R.id.enum_spinner);
					// The spinner's tag holds the array with the placeholder at index 0, which
					// EnumItemSelectedListener reads back by position.
					enumSpinner.setTag(enumValues);
					enumSpinner.setAdapter(adapter);
					if(columnRule != null) {
						int position = -1;
						if(columnRule.high != null) {
							position = adapter.getPosition(columnRule.high);
							((RadioButton)fieldView.findViewById(R.id.col_enum_require)).setChecked(true);
						} else if(columnRule.low != null) {
							position = adapter.getPosition(columnRule.low);
							((RadioButton)fieldView.findViewById(R.id.col_enum_exclude)).setChecked(true);
						}
						// When the stored value is found in the list, the rule is removed here and
						// only EnumItemSelectedListener puts it back; a value not in the list
						// keeps the rule while the spinner shows the placeholder.
						if(position != -1) {
							enumSpinner.setSelection(position);
							currentFilter.removeRule(filterItem.rowId);
						} else {
							enumSpinner.setSelection(0);
						}
					} else {
						enumSpinner.setSelection(0);
						((RadioButton)fieldView.findViewById(R.id.col_enum_require)).setChecked(true);
					}
					// Listeners keep no per-row state, so one instance of each serves every row
					// and is created only when the first row of that kind is built.
					if(enumItemListener == null) {
						enumItemListener = new EnumItemSelectedListener();
						enumRadioListener = new EnumCheckedListener();
					}
					enumSpinner.setOnItemSelectedListener(enumItemListener);
					((RadioGroup)fieldView.findViewById(R.id.col_enum_radio_group)).setOnCheckedChangeListener(enumRadioListener);
					break;
				case "float":
				case "int":
				case "rating":
					LibraryCursorManager library = AppHolder.getLibrary();
					// The column id is formatted into a min/max SQL query read from string
					// resources.
					Cursor minMaxCursor = library.database.query(String.format(library.context.getString(R.string.sql_filterable_custom_column_minmax), filterItem.rowId), "", 0);
					ProgressScale minMax;
					if(minMaxCursor != null) {
						if(minMaxCursor.moveToFirst()) {
							// Non-float types use integer bounds with 1 as the third argument;
							// float columns use float bounds with 10.
							if(!"float".equals(filterItem.valueType) && !"double".equals(filterItem.valueType)) {
								minMax = new ProgressScale(minMaxCursor.getInt(minMaxCursor.getColumnIndex("min")), minMaxCursor.getInt(minMaxCursor.getColumnIndex("max")), 1);
							} else {
								minMax = new ProgressScale(minMaxCursor.getFloat(minMaxCursor.getColumnIndex("min")), minMaxCursor.getFloat(minMaxCursor.getColumnIndex("max")), 10);
							}
						} else {
							minMax = null;
						}
						minMaxCursor.close();
					} else {
						minMax = null;
					}
					// An empty or failed query falls back to a 0-to-0 scale.
					if(minMax == null) {
						minMax = new ProgressScale(0, 0, 1);
					}
					filterItem.numericRange = minMax;
					int maxDivisions = filterItem.numericRange.stepCount();
					// A scale with zero or fewer steps produces no row.
					if(maxDivisions <= 0) {
						break;
					}
					if(rangeBarHandler == null) {
						rangeBarHandler = new RangeBarHandler();
						rangeResetListener = new RangeResetClickListener();
					}
					fieldView = inflater.inflate(R.layout.custom_filter_settings_range, null);
					fieldView.setTag(filterItem);
					filterItem.lowView = fieldView.findViewById(R.id.col_val_low);
					filterItem.highView = fieldView.findViewById(R.id.col_val_high);
					final RangeBar rangeBar = fieldView.findViewById(R.id.col_rangebar);
					rangeBar.setThumbRadius(6f);
					// One tick per step plus one so indices run 0..stepCount; 10 steps give 11
					// ticks.
					rangeBar.setTickCount(maxDivisions + 1);
					fieldView.findViewById(R.id.col_reset).setOnClickListener(rangeResetListener);
					// Without a stored low the thumb starts at 0, the unbounded end.
					int startingHigh = -1;
					int startingLow = 0;
					if(columnRule != null) {
						if(columnRule.high != null) {
							startingHigh = filterItem.numericRange.toStep(columnRule.high);
						}
						if(columnRule.low != null) {
							startingLow = filterItem.numericRange.toStep(columnRule.low);
						}
					}
					// A high of -1 means no upper bound was restored, so the thumb starts at the
					// top.
					if(startingHigh == -1) {
						startingHigh = filterItem.numericRange.stepCount();
					}
					// Labels are set here because the change listener is attached only afterwards.
					rangeBar.setThumbIndices(startingLow, startingHigh);
					String val = filterItem.numericRange.formatValue(startingLow);
					filterItem.lowView.setText(val);
					filterItem.lowView.setEnabled(startingLow != 0);
					val = filterItem.numericRange.formatValue(startingHigh);
					filterItem.highView.setText(val);
					filterItem.highView.setEnabled(startingHigh != filterItem.numericRange.stepCount());
					rangeBar.setOnRangeBarChangeListener(rangeBarHandler);
					break;
				case "datetime":
					fieldView = createDateRow(filterItem, columnRule, inflater);
					break;
				case "bool":
					fieldView = inflater.inflate(R.layout.custom_filter_settings_bool, null);
					fieldView.setTag(filterItem);
					((RadioButton)fieldView.findViewById(R.id.col_bool_diabled)).setChecked(true);
					if(columnRule != null) {
						// The stored encoding is read back: a high value means "false", a low
						// value means "true", neither leaves "disabled" checked.
						if(columnRule.high != null) {
							((RadioButton)fieldView.findViewById(R.id.col_bool_false)).setChecked(true);
						} else if(columnRule.low != null) {
							((RadioButton)fieldView.findViewById(R.id.col_bool_true)).setChecked(true);
						}
					}
					if(boolListener == null) {
						boolListener = new BoolCheckedListener();
					}
					((RadioGroup)fieldView.findViewById(R.id.col_bool_group)).setOnCheckedChangeListener(boolListener);
					break;
				case "text":
					// Text columns reuse the enum value list as the set of allowed words; an empty
					// list gets no row.
					List<String> allowedValues = Arrays.asList(AppHolder.getLibrary().getCustomEnumValues(filterItem.rowId));
					if(!allowedValues.isEmpty()) {
						fieldView = inflater.inflate(R.layout.custom_filter_settings_text, null);
						fieldView.setTag(filterItem);
						adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, allowedValues);
						MultiAutoCompleteTextView textView = fieldView.findViewById(R.id.col_text_multi_autocomplete);
						// The existing value goes into the box before the watcher is attached, so
						// restoring does not rewrite the rule.
						if(columnRule != null) {
							if(columnRule.high != null) {
								textView.setText(columnRule.high);
								((RadioButton)fieldView.findViewById(R.id.col_text_require)).setChecked(true);
							} else {
								textView.setText(columnRule.low);
								((RadioButton) fieldView.findViewById(R.id.col_text_exclude)).setChecked(true);
							}
						} else {
							((RadioButton)fieldView.findViewById(R.id.col_text_require)).setChecked(true);
							textView.setText("");
						}
						textView.setAdapter(adapter);
						textView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

						if(textRadioListener == null) {
							textRadioListener = new TextCheckedListener();
							textResetListener = new TextResetClickListener();
						}

						// The watcher is added after the initial text and radio state are set, so
						// only user edits reach the filter.
						textView.addTextChangedListener(new TextChangeWatcher(fieldView, allowedValues));
						((RadioGroup)fieldView.findViewById(R.id.col_text_radio_group)).setOnCheckedChangeListener(textRadioListener);
						fieldView.findViewById(R.id.col_reset).setOnClickListener(textResetListener);
					}
					break;
				default:
					fieldView = null;
				}
				if(fieldView != null) {
					// A divider goes before each row whose column index is not 0.
					if(i > 0) {
						inflater.inflate(R.layout.custom_filter_divider, filterContainer);
					}
					TextView nameView = fieldView.findViewById(R.id.col_name);
					nameView.setText(filterItem.columnName);
					filterContainer.addView(fieldView);
				}
			}
		}

		// Hands the edited filter to the callback; nothing is applied on cancel.
		builder.setPositiveButton(R.string.custom_filter_ok, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				if(currentFilter == null) {
					return;
				}
				getCallback().applyFilter(currentFilter);
			}
		});
		// No handler here; the real click listener is set in onShow because getButton returns null
		// before the dialog is shown, and replacing the button's own listener keeps the dialog
		// open after reset.
		builder.setNeutralButton(R.string.custom_filter_reset_all, null);
		dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public final void onShow(DialogInterface dialog) {
				CustomFilterDialog.this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// Each row reset may edit currentFilter; suppressUpdates only stops the
						// query until the loop ends.
						suppressUpdates = true;
						for(int i = 0, count = filterContainer.getChildCount(); i < count; i++) {
							View childView = filterContainer.getChildAt(i);
							FilterRow filterItem = (FilterRow) childView.getTag();
							if(filterItem != null) {
								switch(filterItem.valueType) {
								case "enumeration":
									((Spinner) childView.findViewById(R.id.enum_spinner)).setSelection(0);
									break;
								case "bool":
									// Clicking "disabled" runs BoolCheckedListener, which stores a
									// rule with both ends null.
									childView.findViewById(R.id.col_bool_diabled).performClick();
									break;
								default:
									// Range, date and text rows all have a col_reset button, whose
									// listener clears that row.
									childView.findViewById(R.id.col_reset).performClick();
								}
							}
						}
						suppressUpdates = false;
						refreshResults();
					}
				});
			}
		});
		// Shows the count for the starting filter as soon as the dialog is built.
		refreshResults();
		return dialog;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(currentFilter != null) {
			// Saved as a string for ColumnFilter.parse in onCreateDialog when the dialog is
			// recreated.
			outState.putString("currentFilterSettings", currentFilter.toString());
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		CalibreBoxApplication.warmUp();
	}

	/**
	 * Called after every rule change; no-op while resetting all rows.
	 */
	private void refreshResults() {
		if(suppressUpdates) {
			return;
		}
		// peekLibrary may return null; then the count is blanked instead of queried.
		LibraryCursorManager library = AppHolder.peekLibrary();
		if(library != null) {
			// This dialog is passed as the FilterProvider, which supplies getWhereClause and
			// receives onResultCount.
			library.applyFilter(this);
		} else {
			countView.setText("");
		}
	}

	@Override
	public final void onResultCount(int count) {
		countView.setText(getString(R.string.filter_result_count, count));
	}

	@Override
	public final String getWhereClause() {
		// Null when there is no working filter.
		return currentFilter != null ? currentFilter.buildWhere() : null;
	}

	/**
	 * displayFormat uses the device locale for labels, while storageFormat is the yyyy-MM-dd
	 * string kept in rules and parsed by DatePickerFragment.
	 */
	private DateFormat displayFormat = SimpleDateFormat.getDateInstance();
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat storageFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Builds a date row: both ends are shown from stored yyyy-MM-dd values, and a value that fails
	 * to parse leaves the layout's default label.
	 */
	private View createDateRow(FilterRow filterItem, ColumnFilter.Rule columnRule, LayoutInflater inflater) {
		View rowView = inflater.inflate(R.layout.custom_filter_settings_date, null);
		rowView.setTag(filterItem);
		filterItem.lowView = rowView.findViewById(R.id.col_date_low);
		filterItem.highView = rowView.findViewById(R.id.col_date_high);
		if(columnRule != null) {
			if(columnRule.low != null) {
				try {
					filterItem.lowView.setText(displayFormat.format(storageFormat.parse(columnRule.low)));
				} catch(Exception e) {}
			}
			if(columnRule.high != null) {
				try {
					filterItem.highView.setText(displayFormat.format(storageFormat.parse(columnRule.high)));
				} catch(Exception e) {}
			}
		}
		// The three date listeners are created together, once, and shared by all date rows.
		if(dateClickListener == null) {
			dateClickListener = new DateFieldClickListener();
			dateClearListener = new ClearDateClickListener();
			dateLongClickListener = new DateFieldLongClickListener();
		}
		filterItem.lowView.setOnClickListener(dateClickListener);
		filterItem.highView.setOnClickListener(dateClickListener);
		filterItem.lowView.setOnLongClickListener(dateLongClickListener);
		filterItem.highView.setOnLongClickListener(dateLongClickListener);
		rowView.findViewById(R.id.col_reset).setOnClickListener(dateClearListener);
		return rowView;
	}

	/**
	 * Looks up the fragment tagged "filter" each time; if it is missing the call on the result
	 * throws NullPointerException, and if it does not implement FilterCallback the cast throws
	 * ClassCastException.
	 */
	private FilterCallback getCallback() {
		return (FilterCallback) getFragmentManager().findFragmentByTag("filter");
	}
}
