/*
 * Keeps one SQLite connection to a locally cached library database, plus the single result cursor
 * shown to the UI. loadLibrary downloads the remote metadata.db into the app files directory.
 * openLibrary then opens that copy on a background task, builds a comments full-text table if
 * needed and looks up the library in an attached local database. refresh and search build SQL from
 * string resources, the current filter and the sort order, and pass it to runQuery. runQuery
 * cancels the earlier QueryTask so only the newest result reaches the cursor field; the cursor and
 * progress listeners are held weakly.
 */
package com.velnora.eric.calibrebox.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.BaseColumns;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.velnora.eric.calibrebox.CalibreBoxApplication;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.cloud.CloudStorage;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.AppUtils;
import com.velnora.eric.calibrebox.util.FileNames;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Controls a cursor and the db connection for a library.  Ensures that only one cursor query is active at
 * a time.
 */
public final class LibraryCursorManager {
    /**
     * App-private files directory; each library's local copy lives at
     * filesDir/fileNameFor(remotePath).
     */
    private final String filesDir;
    public final Database database;

    /**
     * Never null: the constructor and setQueryFilter substitute an empty QueryFilter.
     */
    private QueryFilter queryFilter;
    /**
     * ORDER BY text from the sorter, or empty, appended verbatim after the WHERE part.
     */
    private String orderClause;
    /**
     * Most recent query started by runQuery; cancelled when a newer query starts or the library
     * changes or closes.
     */
    private QueryTask queryTask = null;

    /**
     * Held weakly so a screen that goes away is not kept alive; each use checks get() for null.
     */
    WeakReference<CursorListener> cursorListener;

    /**
     * Remote path of the open library; empty means none, which isOpen checks.
     */
    public String currentLibrary = "";
    /**
     * Row _id of this library in the attached local database, or -1; when attached, the select
     * resource is formatted with it.
     */
    int attachedLibraryId = -1;
    /**
     * Loaded lazily by getPluginData and cleared whenever the library changes or closes.
     */
    private IdList.ListGroup pluginData = null;
    /**
     * Key of the last text search, e.g. "dune___truefalsetrue"; empty after a plain refresh.
     */
    public String searchQuery = "";
    /**
     * Set when the filter or order changes, so the next refresh or search runs even if its key is
     * unchanged.
     */
    boolean needsRefresh = false;
    public Cursor cursor;
    /**
     * Set by close and cleared only by a successful open.
     */
    boolean closed = false;
    public float progress;
    public boolean loading = false;
    public String loadingPath = null;
    public WeakReference<ProgressListener> progressListener;
    /**
     * Error from the last download, kept only when no progress listener was alive to receive it.
     */
    public String loadResult = null;
    /**
     * 0 for the unfiltered list, 2 for the filtered list, 1 for a text search; -1 before the first
     * query.
     */
    public int searchMode = -1;
    /**
     * Row to move the next delivered cursor to; used once, then reset to -1.
     */
    int scrollPosition = -1;
    CloseCallback closeCallback;
    /**
     * True when applyFilter was called again while a count was running, so the count is repeated
     * for the newest provider.
     */
    boolean filterPending = false;
    /**
     * Non-null only while a CountTask is in flight.
     */
    WeakReference<FilterProvider> filterProvider;
    /**
     * Reused for every query; each build clears it first.
     */
    private StringBuilder queryBuilder;
    /**
     * Matches a number at the end of the search text, e.g. "3" in "foundation 3", to search by
     * series index.
     */
    private Pattern seriesNumberPattern;

    public final Context context;

    public LibraryCursorManager(Context context,
                                QueryFilter queryFilter, QuerySorter sorter,
                                CursorListener cursorListener) {
        this.context = context;
        filesDir = context.getFilesDir().getPath();
        database = new Database();
        this.queryFilter = queryFilter != null ? queryFilter : new QueryFilter();
        // Also sets needsRefresh, so the first refresh always runs.
        setOrderClause(sorter);
        this.cursorListener = new WeakReference<>(cursorListener);
        queryBuilder = new StringBuilder(200);
        seriesNumberPattern = Pattern.compile("\\b(\\d+)\\s*$");
    }

    public final boolean isOpen() {
        return !"".equals(currentLibrary) && !closed && database.isOpen();
    }

    public final boolean isLoading() {
        // True while a download runs, or after one finished whose result has not yet reached a
        // progress listener.
        return loading || loadingPath != null;
    }

    public final void setCloseCallback(CloseCallback closeCallback) {
        // An open library completes the callback at once; otherwise it waits until openLibrary
        // succeeds.
        if (isOpen()) {
            closeCallback.onComplete();
        } else {
            this.closeCallback = closeCallback;
        }
    }

    public final void setCursorListener(CursorListener cursorListener) {
        // The old listener is told the cursor is gone before it is replaced, so it stops reading
        // it.
        if (this.cursorListener.get() != null) {
            this.cursorListener.get().onCursorChanged(null);
        }

        this.cursorListener = new WeakReference<>(cursorListener);
        // The new listener gets the current cursor, rewound to the first row, only when it is
        // usable and no download is pending.
        if (this.cursorListener.get() != null && !isLoading()
                && database.isOpen() && cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            this.cursorListener.get().onCursorChanged(this.cursor);
        }
    }

    public final Cursor getCursor() {
        // Returns null rather than a closed cursor or one whose database has been closed.
        if (cursor == null || cursor.isClosed() || !database.isOpen()) {
            return null;
        }

        return cursor;
    }

    public final void setQueryFilter(QueryFilter queryFilter) {
        this.queryFilter = queryFilter != null ? queryFilter : new QueryFilter();
        needsRefresh = true;
    }

    public final void setOrderClause(QuerySorter sorter) {
        if (sorter != null) {
            this.orderClause = sorter.toSql(context);
        } else {
            this.orderClause = "";
        }

        needsRefresh = true;
    }

    /**
     * Does nothing while downloading, or when no listener exists and notifications are not forced.
     */
    public final void refresh(boolean forceCursorNotifications) {
        if (loading) return;
        if (!forceCursorNotifications && cursorListener.get() == null) return;
        searchMode = queryFilter.isActive() ? 2 : 0;
        // Runs only when something changed or a text search was showing; clearing searchQuery
        // below records that the list is no longer a search result.
        if (!needsRefresh && "".equals(searchQuery)) {
            return;
        }

        searchQuery = "";
        needsRefresh = false;

        queryBuilder.setLength(0);
        // With the local database attached, the select is formatted with this library's local id.
        if (database.attached) {
            queryBuilder.append(context.getString(R.string.sql_search_select_attached, attachedLibraryId));
        } else {
            queryBuilder.append(context.getString(R.string.sql_search_select));
        }
        if (queryFilter.isActive()) {
            queryBuilder.append(" WHERE ").append(queryFilter.toSql(database.attached));
        }
        queryBuilder.append(' ').append(orderClause);

        // The list query takes no bound arguments.
        runQuery(queryBuilder.toString(), "", 0);
    }

    /**
     * Searches title and author, plus comments, tags and series when asked; forcing notifications
     * also reruns the query when the key matches.
     */
    public final void search(String query, boolean tags, boolean series, boolean comments, boolean forceCursorNotifications) {
        if (loading) return;
        if (!forceCursorNotifications && cursorListener.get() == null) return;
        searchMode = 1;
        // E.g. "dune" with tags=true, series=false, comments=true gives "dune___truefalsetrue",
        // which LibraryRestoreListener parses back.
        String queryString = query + "___" + tags + series + comments;
        if (!forceCursorNotifications && !needsRefresh && searchQuery.equals(queryString))
            return;

        searchQuery = queryString;
        needsRefresh = false;

        queryBuilder.setLength(0);
        if (database.attached) {
            queryBuilder.append(context.getString(R.string.sql_search_select_attached, attachedLibraryId));
        } else {
            queryBuilder.append(context.getString(R.string.sql_search_select));
        }

        // Each "?" clause raises placeholders, the count of times the same pattern is bound.
        queryBuilder.append(" WHERE (title LIKE " + "?" + " OR author LIKE ?");
        int placeholders = 2;
        if (comments) {
            queryBuilder.append(" OR ").append(context.getString(R.string.sql_search_comments_where_clause));
            placeholders++;
        }
        if (tags) {
            queryBuilder.append(" OR ").append(context.getString(R.string.sql_search_tags_where_clause));
            placeholders++;
        }
        if (series) {
            // For "Foundation 3", "foundation 3" matches "3"; the number and the text foundation
            // wrapped in % and double quotes go straight into the clause text, so no placeholder
            // is added. Double quotes in the input become single quotes first.
            Matcher m = seriesNumberPattern.matcher(query.toLowerCase().replace("\"", "'"));
            if (m.find()) {
                queryBuilder.append(" OR ").append(
                        String.format(context.getString(R.string.sql_search_series_where_clause_number),
                                m.group().trim(),
                                "\"%" + m.replaceAll("").trim() + "%\"")
                );
            } else {
                queryBuilder.append(" OR ").append(context.getString(R.string.sql_search_series_where_clause));
                placeholders++;
            }
        }
        queryBuilder.append(")");

        // Unlike refresh, the filter is ANDed in whenever it produces any text, whether or not
        // isActive is true.
        String where = queryFilter.toSql(database.attached);
        if (!"".equals(where)) {
            queryBuilder.append(" AND ").append(where);
        }

        queryBuilder.append(' ').append(orderClause);

        // One LIKE pattern, the lower-cased query wrapped in %, serves every placeholder.
        runQuery(queryBuilder.toString(),
                "%" + query.toLowerCase().replace("\"", "'") + "%",
                placeholders
        );
    }

    /**
     * Counts the books a provider's WHERE clause would match and reports the count to the
     * provider; ignored while loading or when no library is open. A call during a running count
     * only replaces the provider and marks a repeat.
     */
    public final void applyFilter(FilterProvider newProvider) {
        if (!isLoading() && isOpen()) {
            if (filterProvider != null) {
                filterProvider = new WeakReference<>(newProvider);
                filterPending = true;
            } else {
                filterProvider = new WeakReference<>(newProvider);

                String filter = newProvider.getWhereClause();
                String query = filter != null && filter.length() > 0 ?
                        (context.getString(R.string.sql_filter_result_count) + " WHERE " + filter)
                        : context.getString(R.string.sql_filter_result_count);

                // The serial executor keeps counts from overlapping; onPostExecute runs on the
                // main thread.
                new CountTask() {
                    @Override
                    public void onPostExecute(Integer count) {
                        if (filterProvider != null) {
                            FilterProvider filterProvider2 = filterProvider.get();
                            if (filterProvider2 != null) filterProvider2.onResultCount(count);

                            // Clearing the reference marks the count finished, so the call below
                            // starts a fresh count instead of being queued again.
                            filterProvider = null;
                            if (filterPending) {
                                filterPending = false;
                                if (filterProvider2 != null) applyFilter(filterProvider2);
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, query);
            }
        }
    }

    public final Cursor getDetailColumns() {
        return database.query(context.getString(R.string.sql_details_custom_columns), "",
                0);
    }

    public final Cursor getFilterableColumns() {
        return database.query(context.getString(R.string.sql_filterable_custom_columns), "",
                0);
    }

    /**
     * Returns the _id of each row, or an empty array if the query fails.
     */
    public final String[] getFormats() {
        Cursor col = database.query(context.getString(R.string.sql_library_formats),
                null, 0);
        if (col == null) {
            return new String[] {};
        }

        String buf[] = new String[col.getCount()];
        int idCol = col.getColumnIndex(BaseColumns._ID);

        for (int i = 0; i < buf.length; i++) {
            col.moveToPosition(i);
            buf[i] = col.getString(idCol);
        }
        col.close();
        return buf;
    }

    /**
     * Newest modification time in the library; falls back to the current time when the query fails
     * or returns no row.
     */
    public final long getLastModified() {
        long buf = System.currentTimeMillis();
        Cursor col = database.query(context.getString(R.string.sql_library_newest_modification),
                null, 0);
        if (col != null) {
            if (col.moveToFirst())
                buf = col.getLong(col.getColumnIndex("last_modified"));
            col.close();
        }
        return buf;
    }

    public final Cursor getGeneralDetails(int bookId) {
        // Details queries bind the book id as their single placeholder.
        return database.query(
                context.getString(R.string.sql_details_general),
                Integer.toString(bookId),
                1
        );
    }

    public final Cursor getTagDetails(int bookId) {
        return database.query(
                context.getString(R.string.sql_details_tags),
                Integer.toString(bookId),
                1
        );
    }

    public final Cursor getIdentifierDetails(int bookId) {
        return database.query(
                context.getString(R.string.sql_details_identifiers),
                Integer.toString(bookId),
                1
        );
    }

    public final String[] getCustomEnumValues(int column) {
        // The column number is formatted into the SQL; a failed query yields an empty array.
        Cursor col = database.query(String.format(
                context.getString(R.string.sql_filterable_custom_enum_values),
                column),
                "",
                0
        );
        if (col == null) {
            return new String[] {};
        }

        String buf[] = new String[col.getCount()];
        int keyCol = col.getColumnIndex("value");

        int i = 0;
        for (col.moveToFirst(); !col.isAfterLast(); col.moveToNext(), i++) {
            buf[i] = col.getString(keyCol);
        }
        col.close();

        return buf;
    }

    public final Cursor getCustomColumnDetails(int column, int bookId) {
        return database.query(String.format(context.getString(R.string.sql_details_custom_column), column, bookId), "",
                0);
    }

    /**
     * Loads the reading-list plugin value once per open library. Returns null while no database is
     * open; a missing row or failed query is cached as an empty group, so it is not retried.
     */
    public final IdList.ListGroup getPluginData() {
        if (pluginData == null) {
            if (database.isOpen()) {
                Cursor col = database.query(context.getString(R.string.sql_plugin_data_readinglist),
                        null, 0);
                if (col != null) {
                    col.moveToFirst();
                    if (col.isAfterLast()) {
                        pluginData = new IdList.ListGroup(null);
                    } else {
                        pluginData = new IdList.ListGroup(col.getString(col.getColumnIndex("val")));
                    }
                    col.close();
                } else {
                    // cache negative result
                    pluginData = new IdList.ListGroup(null);
                }
            }
        }
        return pluginData;
    }

    /**
     * The cursor is dropped and the listener told, so no stale list shows during the download;
     * loading stays true until onComplete.
     */
    public final void loadLibrary(final String path, ProgressListener progressListener) {
        loading = true;
        this.progressListener = new WeakReference<>(progressListener);
        loadingPath = path;
        cursor = null;
        if (cursorListener.get() != null) {
            cursorListener.get().onCursorChanged(null);
        }

        progressListener.onLoadStart(path);

        try {
            // download current version of the db file for local cache
            CloudStorage loader = CloudProviders.getClient(path);

            // The local name comes from the remote path, the same name openLibrary and
            // deleteLibrary use.
            loader.downloadFile(path + "metadata.db", filesDir + '/' +
                    FileNames.fileNameFor(path), new CloudStorage.ProgressCallback() {
                                @Override
                                public void onProgress(float progress) {
                                    LibraryCursorManager.this.progress = progress;
                                    ProgressListener listener = LibraryCursorManager.this.progressListener.get();
                                    if (listener != null) {
                                        listener.onProgress(progress);
                                    }
                                }

                                @Override
                                public void onComplete(String error) {
                                    // With no live listener, loadingPath and loadResult stay set,
                                    // so isLoading stays true and the error remains readable.
                                    loading = false;
                                    loadResult = error;
                                    ProgressListener listener = LibraryCursorManager.this.progressListener.get();
                                    if (listener != null) {
                                        listener.onLoaded(path, error);
                                        loadingPath = null;
                                        loadResult = null;
                                    }
                                }
                            }
            );
        } catch (SecurityException e) {
            // A SecurityException from the provider ends the load with no error text.
            loading = false;
            loadResult = null;
            loadingPath = null;
            // The listener was told the load started, so it hears that it failed.
            progressListener.onLoaded(path, null);
            return;
        }
    }

    /**
     * Returns false when this library is already open, after rerunning the list on startup;
     * returns true when an open was started or a download is running. Success refreshes the list
     * and fires the listener and close callback; failure deletes the cached file.
     */
    public final boolean openLibrary(final String newPath, boolean isStartup, final ResultListener listener) {
        if (loading) return true;
        if (currentLibrary.equals(newPath) && database.isOpen()) {
            if (isStartup) {
                needsRefresh = true;
                refresh(false);
                if (listener != null) listener.onSuccess();
                if (closeCallback != null) {
                    closeCallback.onComplete();
                    closeCallback = null;
                }
            }
            return false;
        }

        searchMode = 0;

        // A query against the old library must not deliver into the new one.
        if (queryTask != null) {
            queryTask.cancelQuery();
            queryTask = null;
        }
        // Set before the task runs, because OpenDatabaseTask reads currentLibrary to find the
        // attached id.
        currentLibrary = newPath;
        attachedLibraryId = -1;
        CalibreBoxApplication.warmUp();
        pluginData = null;
        if (cursor != null) {
            cursor.close();
            CalibreBoxApplication.warmUp();
            cursor = null;
        }
        if (cursorListener.get() != null) {
            cursorListener.get().onCursorChanged(null);
        }

        new OpenDatabaseTask() {
            @Override
            public void onPostExecute(Void result) {
                if (database.isOpen()) {
                    closed = false;
                    needsRefresh = true;
                    refresh(false);
                    if (listener != null) listener.onSuccess();
                    if (closeCallback != null) {
                        closeCallback.onComplete();
                        closeCallback = null;
                    }
                } else {
                    // open attempt failed
                    String failPath = currentLibrary;
                    // Cleared first because deleteLibrary refuses to delete the current library.
                    currentLibrary = "";
                    deleteLibrary(failPath);
                    if (listener != null) listener.onFailure();

                    CustomEvent ce = new CustomEvent("Library Corrupt");
                    ce.putCustomAttribute("Method", CloudProviders.providerNameFor(failPath));
                    AppUtils.logCustomEvent(ce);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filesDir + '/' + FileNames.fileNameFor(newPath));
        return true;
    }

    public final void close() {
        // The listener hears of the change before the cursor closes, and the query is cancelled
        // before the database closes.
        closed = true;
        if (cursorListener.get() != null) {
            cursorListener.get().onCursorChanged(null);
        }

        if (cursor != null) {
            cursor.close();
            CalibreBoxApplication.warmUp();
            cursor = null;
        }
        currentLibrary = "";
        attachedLibraryId = -1;
        CalibreBoxApplication.warmUp();
        pluginData = null;

        if (queryTask != null) {
            queryTask.cancelQuery();
            queryTask = null;
        }

        database.close();
    }

    public final boolean deleteLibrary(String path) {
        // Removes the cached database and SQLite's -journal, -shm and -wal side files. Refuses
        // null or the open library; returns whether the main file was deleted.
        if (path == null || currentLibrary.equals(path)) {
            return false;
        }

        String localPath = filesDir + '/' + FileNames.fileNameFor(path);
        //noinspection ResultOfMethodCallIgnored
        new File(localPath + "-journal").delete();
        //noinspection ResultOfMethodCallIgnored
        new File(localPath + "-shm").delete();
        //noinspection ResultOfMethodCallIgnored
        new File(localPath + "-wal").delete();
        //noinspection ResultOfMethodCallIgnored
        return new File(localPath).delete();
    }

    private void runQuery(String sql, String arg, int placeholders) {
        // A task that already delivered is left alone; its cursor stays current until the new
        // result arrives.
        if (queryTask != null) {
            queryTask.cancelQuery();
        }

        // AsyncTask arguments are strings, so the placeholder count travels as text and is parsed
        // back in doInBackground.
        queryTask = (QueryTask) new QueryTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                sql, arg, Integer.toString(placeholders));
    }

    public interface CloseCallback {
        void onComplete();
    }

    public interface ResultListener {
        void onSuccess();

        void onFailure();
    }

    public interface ProgressListener {
        void onProgress(float loaded);

        void onLoadStart(String path);

        void onLoaded(String path, String error);
    }

    public interface FilterProvider {
        String getWhereClause();

        void onResultCount(int count);
    }

    public interface CursorListener {
        void onCursorChanged(Cursor newCursor);
    }

    /**
     * Runs one query off the main thread and delivers it only if it is still wanted.
     */
    final class QueryTask extends AsyncTask<String, Float, Cursor> {
        private String libraryPath;
        private boolean resultDelivered = false;
        private CancellationSignal cancellationSignal;

        @Override
        protected final Cursor doInBackground(String[] args) {
            // Records which database file the query ran against, so a result from a library that
            // changed meanwhile is discarded.
            libraryPath = database.db != null ? database.db.getPath() : "";

            // Cancellation signals exist from API 16 on; on older versions only the AsyncTask flag
            // cancels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                cancellationSignal = new CancellationSignal();
            }

            if (!isCancelled()) {
                return database.query(args[0], args[1], Integer.parseInt(args[2]),
                        cancellationSignal);
            } else {
                return null;
            }
        }

        @Override
        protected final void onPostExecute(Cursor result) {
            Cursor c = result;
            // Delivered only if not cancelled, the database is still open, and it is the same file
            // the query started on.
            boolean ok = !isCancelled() && database.isOpen() &&
                    database.db != null && database.db.getPath().equals(libraryPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ok = ok && (!cancellationSignal.isCanceled());
            }
            if (ok) {
                resultDelivered = true;
                if (c != null) {
                    try {
                        // Any exception from getCount is logged and the result treated as null.
                        c.getCount();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        c = null;
                    }
                }
                cursor = c;
                if (cursor != null && scrollPosition >= 0 && scrollPosition < cursor.getCount()) {
                    cursor.moveToPosition(scrollPosition);
                }
                scrollPosition = -1;

                if (cursorListener.get() != null) {
                    cursorListener.get().onCursorChanged(c);
                }

                // A delivered result ends any pending state restore.
                if (AppSettings.pendingRestore) {
                    AppSettings.pendingRestore = false;
                }
            } else if (c != null) {
                // A result that is not delivered is closed here; nothing else holds it.
                c.close();
            }
        }

        @Override
        protected final void onCancelled(Cursor result) {
            // Cancelled results never reach onPostExecute, so they are closed here.
            if (result != null) result.close();
        }

        /**
         * Returns false once the result is delivered, leaving the cursor in use untouched;
         * otherwise it signals the running query and cancels the task with interruption.
         */
        public final boolean cancelQuery() {
            if (resultDelivered) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                }
            }

            return cancel(true);
        }
    }

    /**
     * Returns the count column of the first row, or 0 when the query fails.
     */
    class CountTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String[] query) {
            int buf = 0;
            Cursor col = database.query(query[0], "", 0);
            if (col != null) {
                col.moveToFirst();
                buf = col.getInt(col.getColumnIndex("count"));
                col.close();
            }
            return buf;
        }
    }

    /**
     * Opens and prepares a library file on a background thread; a failure leaves the database
     * closed, which openLibrary treats as a failed open.
     */
    class OpenDatabaseTask extends AsyncTask<String, Void, Void> {
        private Void openDatabase(String... path) {
            try {
                database.close();
                // Files of 30 MiB (31,457,280 bytes) or more set the large-library flag.
                AppSettings.largeLibrary = new File(path[0]).length() >= (30L << 20);
                database.db = SQLiteDatabase.openDatabase(path[0], null,
                        SQLiteDatabase.OPEN_READWRITE);
                // Write-ahead logging creates the -wal and -shm files that deleteLibrary also
                // removes.
                database.db.enableWriteAheadLogging();
            } catch (SQLiteException e) {
                Crashlytics.logException(e);
                // if this fails, the db is probably corrupt
                Log.e("DB open error", path[0] + " -> " + e.getMessage());
                e.printStackTrace();
                database.close();
                return null;
            }

            Cursor buf = database.query(context.getString(R.string.sql_fts_comments_check), null,
                    0);
            if (buf != null) {
                try {
                    buf.moveToFirst();
                    // The check's first column is 1 when the comments full-text table exists;
                    // otherwise the table is built and filled, and ANALYZE refreshes statistics.
                    boolean ok = buf.getInt(0) == 1;
                    buf.close();
                    if (!ok) {
                        // create the comments fts table and copy the data into it
                        database.execSql(context.getString(R.string.sql_fts_comments_create));
                        database.execSql(context.getString(R.string.sql_fts_comments_copy_data));
                        database.execSql("ANALYZE");
                    }
                } catch (Exception e) {
                    Log.e("DB prep error", path[0] + " -> " + e.getMessage());
                    e.printStackTrace();
                    // A prep failure closes the database, so openLibrary deletes the cached copy.
                    database.close();
                    return null;
                }
            }

            // attach local db with saved library data
            if (database.attachLocal(context)) {
                // If no row matches this remote path, attachedLibraryId keeps -1.
                buf = database.query("SELECT _id FROM local.libraries WHERE remotePath = ?", currentLibrary, 1);
                if (buf != null) {
                    try {
                        buf.moveToFirst();
                        if (!buf.isAfterLast()) {
                            attachedLibraryId = buf.getInt(buf.getColumnIndex("_id"));
                        }
                        buf.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            return null;
        }

        @Override
        protected Void doInBackground(String... path) {
            return openDatabase(path);
        }
    }
}
