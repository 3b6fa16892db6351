package com.velnora.eric.calibrebox.database;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.util.AppHolder;

/**
 * Search suggestions for Home's SearchView (res/xml/searchable.xml): the open library's series
 * and tags whose names contain the typed text, which comes as the only selection argument. A
 * chosen row sends HomeActivity a VIEW intent with the name as data and suggest:series or
 * suggest:tag as extra data. Nothing is offered while the drawer's autoSuggest setting is off.
 */
public final class SuggestionProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Context context = getContext();
        if (selectionArgs == null || !context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("autoSuggest", true)) {
            return null;
        }
        // Both placeholders get the same pattern.
        return AppHolder.getLibrary().database.query(context.getString(R.string.sql_search_suggestions),
                "%" + selectionArgs[0] + "%", 2);
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
