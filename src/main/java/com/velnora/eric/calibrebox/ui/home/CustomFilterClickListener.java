/*
 * Opens CustomFilterDialog on the filter dialog's fragment manager when the custom-filter
 * description is clicked.
 */
package com.velnora.eric.calibrebox.ui.home;

import android.view.View;

final class CustomFilterClickListener implements View.OnClickListener
{
	final FilterDialog filterDialog;

	CustomFilterClickListener(FilterDialog filterDialog)
	{
		this.filterDialog = filterDialog;
	}

	@Override
	public void onClick(View v)
	{
		new CustomFilterDialog().show(filterDialog.getFragmentManager(), "customFilter");
	}
}
