/*
 * Reopens a library picked from the LibraryStore and, once it is open, restores the store's filter
 * and sort order and the scroll position and search saved in the Bundle under "pos" and "q".
 * onFailure and onNone do nothing.
 */
package com.velnora.eric.calibrebox.database;

import android.os.Bundle;

import com.velnora.eric.calibrebox.util.AppSettings;

public final class LibraryRestoreListener implements LibraryStore.LibraryListener {
    final LibraryCursorManager manager;
    final LibraryStore store;
    final Bundle args;

    public LibraryRestoreListener(LibraryCursorManager manager, LibraryStore store, Bundle args) {
        this.manager = manager;
        this.store = store;
        this.args = args;
    }

    @Override
    public final void onSelected(String path) {
        manager.openLibrary(path, false, new LibraryCursorManager.ResultListener() {
            @Override
            public final void onSuccess() {
                manager.setQueryFilter(store.getSelectedFilter());
                manager.setOrderClause(store.getSelectedSorter());
                // restore scroll position and query before making the query
                manager.scrollPosition = args.getInt("pos");
                AppSettings.scrollPosition = manager.scrollPosition;
                manager.searchQuery = args.getString("q");
                // A missing "q" leaves the filter and order set but runs no query.
                if (manager.searchQuery == null) return;
                if ("".equals(manager.searchQuery)) {
                    // Forced, so the list runs even when no cursor listener is attached.
                    manager.refresh(true);
                } else {
                    // Parses the key built by search, e.g. "dune___truefalsetrue": the text before
                    // the last "___" is "dune", then each flag is read by its first letter and
                    // skipped by the length of "true" (4) or "false" (5).
                    int sep = manager.searchQuery.lastIndexOf("___");
                    AppSettings.lastSearchQuery = manager.searchQuery.substring(0, sep);
                    sep += 3;
                    boolean tags, series, comments;
                    tags = manager.searchQuery.charAt(sep) == 't';
                    sep += tags ? 4 : 5;
                    series = manager.searchQuery.charAt(sep) == 't';
                    sep += series ? 4 : 5;
                    comments = manager.searchQuery.charAt(sep) == 't';
                    // Forced, since searchQuery already equals this key and an unforced search
                    // would return early.
                    manager.search(AppSettings.lastSearchQuery, tags, series, comments, true);
                }
            }

            @Override
            public final void onFailure() {
            }
        });
    }

    @Override
    public final void onNone() {}
}
