package com.velnora.eric.calibrebox.ui.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.CustomEvent;
import com.velnora.eric.calibrebox.CalibreBoxApplication;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.cloud.CloudStorage;
import com.velnora.eric.calibrebox.database.LibraryStore;
import com.velnora.eric.calibrebox.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the libraries found at the cloud providers that are not added yet.
 * Once a row is selected, the host activity is told which library to add.
 */
public final class LibraryPickerDialog extends DialogFragment
		implements CloudStorage.ListCallback {

	private View dialogView;
	/**
	 * Incremented by onComplete and decremented by each onResult, so it is zero when every query
	 * counted so far has answered.
	 */
	private int loadingCount = 0;
	/**
	 * Stays true until the first answer gets past the empty-list check; only then may a failed or
	 * empty answer close the dialog.
	 */
	private boolean initialLoad = true;
	private View.OnClickListener rowClickListener;
	private Dialog dialog;

	/**
	 * Create the dialog view and start looking for libraries.
	 *
	 * @param savedInstanceState saved state to restore from
	 * @return the dialog to show
	 */
	@SuppressLint("InflateParams")	//passing null for ViewGroup parameter colored as a mistake by AndroidStudio
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AppUtils.logDialogView("LibraryPickerDialog");
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.fragment_library_picker, null);
		builder.setView(dialogView);
		builder.setTitle(R.string.fragment_library_title);

		// The row tag holds the library filename, set when the row is built in onResult.
		rowClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LibraryPickerHost) getActivity()).addLibrary((String) v.getTag());
				AppUtils.logCustomEvent(new CustomEvent("Library Added")
						.putCustomAttribute("Method", CloudProviders.providerNameFor((String) v.getTag())));
				dialog.dismiss();
			}
		};

		dialog = builder.create();
		// Answers arrive later through onResult and onComplete, possibly after the fragment is
		// detached.
		CloudProviders.refreshAll(this);
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CalibreBoxApplication.warmUp();
	}

	/**
	 * Called many times as library files are found.  Uses this information to update dialog.
	 *
	 * @param fileList the libraries found by one provider, or null if it failed
	 */
	@Override
	public void onResult(List<String> fileList) {
		// A late answer after the fragment is detached has no activity to show rows or toasts in,
		// so it is dropped.
		if (getActivity() == null) return;

		// Decremented before the checks below so that the last outstanding answer sees zero.
		loadingCount--;
		(dialogView.findViewById(R.id.loadingBar)).setVisibility(loadingCount == 0 ? View.GONE : View.VISIBLE);
		if (fileList == null) {
			if (loadingCount == 0 && initialLoad) {
				Toast.makeText(getActivity(), R.string.snackbar_dropbox_communication_failed,
						Toast.LENGTH_LONG).show();
				// dismiss can throw once the state has been saved; the failure is swallowed so the
				// callback does not crash.
				try {
					dismiss();
				} catch (Exception e) {
					//Ignore
				}
			}
			return;
		}

		LinearLayout rootLayout = dialogView.findViewById(R.id.library_search_results);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		ArrayList<String> existingLibraries = ((LibraryPickerHost) getActivity()).getExistingLibraries();

		// Libraries already added are removed from a copy: the list handed in is the provider's cache.
		fileList = new ArrayList<>(fileList);
		fileList.removeAll(existingLibraries);

		// An empty answer closes the dialog only if it is the last outstanding one and nothing has
		// been shown yet.
		if(fileList.size() == 0 && loadingCount == 0 && initialLoad) {
			Toast.makeText(getActivity(), existingLibraries.size() > 0 ?
					R.string.fragment_library_no_further_available :
					R.string.fragment_library_none_available, Toast.LENGTH_LONG).show();
			try {dismiss();} catch (IllegalStateException e) {/*do nothing*/}
			return;
		}

		// Once rows are shown, empty or failed answers leave the dialog open.
		if (fileList.size() > 0) initialLoad = false;

		for(String filename : fileList){
			View childView = inflater.inflate(R.layout.library_picker_row, null);

			TextView folderName = childView.findViewById(R.id.folderName);
			folderName.setText(LibraryStore.getLibraryName(getActivity(), filename));

			ImageView pickIcon = childView.findViewById(R.id.add_library_icon);
			pickIcon.setImageResource(CloudProviders.iconFor(filename));

			childView.setTag(filename);
			childView.setOnClickListener(rowClickListener);
			rootLayout.addView(childView);
		}
	}

	/**
	 * Called multiple times as all cloud storage providers are being queried.  The loading bar stays
	 * visible until every query has answered.
	 */
	@Override
	public void onComplete() {
		loadingCount++;
	}

	/**
	 * Methods that all hosts of the {@link LibraryPickerDialog} interface need to implement.
	 */
	@SuppressWarnings("unused")
	public interface LibraryPickerHost {
		void addLibrary(String filename);
		ArrayList<String> getExistingLibraries();
	}
}
