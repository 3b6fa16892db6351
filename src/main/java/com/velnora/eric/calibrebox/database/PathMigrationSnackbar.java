/*
 * Runs the path migration of LocalBooksHelper and, when it finishes, shows a snackbar on the
 * current activity with how many files were moved, treating the -1 failure result as 0; nothing is
 * shown if no activity or layout is available.
 */
package com.velnora.eric.calibrebox.database;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.ui.BaseActivity;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.SnackbarHelper;

public final class PathMigrationSnackbar extends LocalBooksHelper.PathMigrator {
    final LocalBooksHelper helper;

    public PathMigrationSnackbar(LocalBooksHelper helper) {
        // PathMigrator is an inner class, so it needs the helper as its enclosing instance.
        helper.super();
        this.helper = helper;
    }

    @Override
    protected void onPostExecute(Object result) {
        int moved = (int) result;
        View mainLayout = null;
        BaseActivity baseActivity = AppHolder.getCurrentActivity();
        if (baseActivity != null) {
            mainLayout = baseActivity.coordinatorLayout;
        }
        if (mainLayout != null) {
            SnackbarHelper.show(Snackbar.make(mainLayout, mainLayout.getResources()
                .getString(R.string.snackbar_local_folder_moved, moved != -1 ? moved : 0), Snackbar.LENGTH_LONG))
                .show();
        }
    }
}
