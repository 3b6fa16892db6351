/*
 * Keeps an on-device SQLite index of downloaded book files, grouped by the remote library path
 * they came from, and mirrors it in an observable map from book id to timestamp. The constructor
 * opens the database on AsyncTask's serial executor, then loads the library ids, then the
 * timestamps, and only then fires the ready listener; queries made before that return empty
 * results or null. addBook, removeBook and deleteBookFiles edit the "books" table and update the
 * map in step. refresh can first drop rows whose files are gone and then scan the download folder,
 * matching file names against the library. Rows in "libraries" are only created inside a block
 * locked on this helper, so the UI thread and background tasks cannot insert the same library
 * twice.
 */
package com.velnora.eric.calibrebox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.Html;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.ui.BaseActivity;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.ObservableMap;
import com.velnora.eric.calibrebox.util.SnackbarHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LocalBooksHelper extends SQLiteOpenHelper {

    Context context;
    /**
     * The selected path that bookTimestamps was last loaded for; it stays null until
     * getBookTimestamps or addBook first compares it with the settings.
     */
    private String libraryPath;
    /**
     * Book id to timestamp for books of libraryPath only; it is cleared and reloaded whenever the
     * selected path changes.
     */
    ObservableMap<Integer, Long> bookTimestamps;
    /**
     * Remote library path to its row id in "libraries"; background tasks read and write it, hence
     * the synchronized map.
     */
    Map<String, Long> libraryIds;

    public LocalBooksHelper(Context context) {
        super(context, "localBooks", null, 1);
        if (bookTimestamps == null) {
            bookTimestamps = new ObservableMap<>();
        }
        if (libraryIds == null) {
            libraryIds = Collections.synchronizedMap(new HashMap<String, Long>());
        }
        this.context = context;

        // open the database in the background
        new DatabaseLoader() {
            @Override
            protected void onPostExecute(Object result) {
                database = (SQLiteDatabase) result;
                // Ids must be loaded first because loadTimestamps looks libraryPath up in
                // libraryIds and returns without loading when it is missing.
                loadLibraryIds();
                loadTimestamps();
                if (listener != null) {
                    listener.onReady();
                    // Cleared so the listener is called only once.
                    listener = null;
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    static String databasePath(Context context) {
        return context.getDatabasePath("localBooks").getPath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created from SQL kept in string resources; this runs on the first
        // getWritableDatabase call, inside DatabaseLoader.
        db.execSQL(context.getString(R.string.sql_local_books_create_books_1));
        db.execSQL(context.getString(R.string.sql_local_books_create_libraries_1));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    SQLiteDatabase database = null;

    /**
     * True only after DatabaseLoader has finished and the connection has not been closed since.
     */
    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    ReadyListener listener;

    /**
     * When the database is already open the listener runs at once on the caller's thread;
     * otherwise it replaces any listener set earlier and runs once when loading ends.
     */
    public void setListener(ReadyListener listener) {
        if (isOpen()) {
            listener.onReady();
        } else {
            this.listener = listener;
        }
    }

    /**
     * Returns the uppercased extensions of the stored files for a book in the selected library,
     * sorted, for example "/Download/Dune.epub" and "/Download/Dune.pdf" give ["EPUB", "PDF"]; it
     * is empty while the database is not open.
     */
    public ArrayList<String> getFormats(int id) {
        ArrayList<String> result = new ArrayList<>();
        if (database == null) {
            return result;
        }

        // currentLibraryId is "-1" when the selected path has no row in "libraries".
        Cursor cursor = database.rawQuery(context.getString(R.string.sql_local_books_get_formats),
            new String[] { currentLibraryId(), Integer.toString(id)});
        if (cursor == null) {
            return result;
        }
        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs.
        cursor.moveToFirst();
        int columnIndexPath = cursor.getColumnIndex("local_path");
        String temp;
        while (!cursor.isAfterLast()) {
            temp = cursor.getString(columnIndexPath);
            // For a path without a dot, lastIndexOf gives -1, so the whole path is uppercased and
            // added.
            result.add(temp.substring(temp.lastIndexOf('.') + 1, temp.length()).toUpperCase());
            cursor.moveToNext();
        }
        cursor.close();

        Collections.sort(result);
        return result;
    }

    /**
     * Scans the same rows as getFormats and returns the first path whose uppercased extension
     * equals format, so format must be given in uppercase, for example "EPUB"; null when no row
     * matches or the database is not open.
     */
    public String findPathByFormat(int id, String format) {
        if (database == null) {
            return null;
        }

        String pathByFormat = null;
        String currentPath;

        Cursor cursor = database.rawQuery(context.getString(R.string.sql_local_books_get_formats),
            new String[] { currentLibraryId(), Integer.toString(id)});
        if (cursor == null) {
            return null;
        }
        cursor.moveToFirst();
        int columnIndexPath = cursor.getColumnIndex("local_path");
        while (!cursor.isAfterLast()) {
            currentPath = cursor.getString(columnIndexPath);
            if (format.equals(currentPath.substring(currentPath.lastIndexOf('.') + 1, currentPath.length()).toUpperCase())) {
                pathByFormat = cursor.getString(columnIndexPath);
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return pathByFormat;
    }

    /**
     * Loads the timestamps of all books from the current library into the map.
     * The map should be empty or at least should not contain any books of the current library.
     * Notifies the data observers of the library.
     */
    void loadTimestamps() {
        // Until the constructor's loader has finished, nothing is loaded.
        if (database == null) {
            return;
        }
        if (!libraryIds.containsKey(libraryPath)) {
            return;
        }

        Cursor cursor = database.rawQuery(context.getString(R.string.sql_local_books_get_books),
            new String[] { Long.toString(libraryIds.get(libraryPath)) });
        if (cursor == null) {
            return;
        }

        int columnIndexID = cursor.getColumnIndex("book_id");
        int columnIndexTimestamp = cursor.getColumnIndex("timestamp");
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // putSilently adds each row without the per-entry notification that put gives; the
            // library is notified once after the loop.
            bookTimestamps.putSilently(cursor.getInt(columnIndexID), cursor.getLong(columnIndexTimestamp));
            cursor.moveToNext();
        }
        cursor.close();

        notifyLibraryChanged();
    }

    /**
     * Reloads when the selected path differs from libraryPath; for example after switching from
     * library A to B the map is cleared and filled with B's rows. The constructor always creates
     * the map, so the first call takes the else branch with libraryPath still null.
     */
    public ObservableMap<Integer, Long> getBookTimestamps() {
        if (bookTimestamps == null) {
            bookTimestamps = new ObservableMap<>();
            libraryPath = AppHolder.getSettings().getSelectedPath();
            loadTimestamps();
        } else {
            // check path
            if (libraryPath == null || !libraryPath.equals(AppHolder.getSettings().getSelectedPath())) {
                libraryPath = AppHolder.getSettings().getSelectedPath();
                bookTimestamps.clear();
                loadTimestamps();
            }
        }

        return bookTimestamps;
    }

    /**
     * Stores a downloaded file of a book in the selected library, taking title, author, rating and
     * series from the library's details for that id. Nothing is stored when the library row cannot
     * be created or the library has no details for the id, and any exception while storing is
     * printed and ignored.
     */
    public void addBook(int id, String path, String cover, String description) {
        // check path
        if (libraryPath == null || !libraryPath.equals(AppHolder.getSettings().getSelectedPath())) {
            libraryPath = AppHolder.getSettings().getSelectedPath();

            if (bookTimestamps != null) {
                bookTimestamps.clear();
            } else {
                bookTimestamps = new ObservableMap<>();
            }

            loadTimestamps();
        }


        // Taken once so the database row and the map entry get the same value.
        long currentTimestamp = System.currentTimeMillis();

        // Locked on this helper like the matching block in FolderImporter, so only one of them can
        // create the row for a new library.
        synchronized (this) {
            if (!libraryIds.containsKey(libraryPath)) {
                // add library to map
                ContentValues valuesLibrary = new ContentValues();
                valuesLibrary.put("remotePath", libraryPath);
                long libraryId = database.insertWithOnConflict(
                    "libraries", null, valuesLibrary, SQLiteDatabase.CONFLICT_IGNORE);
                // insertWithOnConflict returns -1 when the insert was ignored or failed; the book
                // is then not stored.
                if (libraryId == -1) {
                    return;
                }
                libraryIds.put(libraryPath, libraryId);
            }
        }

        try {
            ContentValues values = new ContentValues();
            values.put("library_id", libraryIds.get(libraryPath));
            values.put("book_id", id);
            values.put("description", description);
            values.put("timestamp", currentTimestamp);
            values.put("local_path", path);
            values.put("cover", cover);

            // get basic book details (also from library)
            Cursor cursor = AppHolder.getLibrary().getGeneralDetails(id);
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) cursor.close();
                return;
            }
            try {
                cursor.moveToFirst();

                // insert all other details
                values.put("title", cursor.getString(cursor.getColumnIndex("title")));
                values.put("author", cursor.getString(cursor.getColumnIndex("authors")));
                values.put("rating", cursor.getInt(cursor.getColumnIndex("rating")));
                values.put("series", cursor.getString(cursor.getColumnIndex("series")));
                values.put("series_nr", cursor.getInt(cursor.getColumnIndex("series_index")));
            } finally {
                cursor.close();
            }

            // store the book
            database.insertWithOnConflict("books", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            if (bookTimestamps != null) {
                // put, unlike putSilently, notifies the map's observers.
                bookTimestamps.put(id, currentTimestamp);
            }

            notifyLibraryChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the row of one stored file by its path, in any library. The book's map entry is
     * dropped only when the query counts fewer than two formats for that path, so a book still
     * kept in another format stays listed.
     */
    public void removeBook(String path) {
        if (database == null || !database.isOpen() || path == null) {
            return;
        }

        if (bookTimestamps != null) {
            Cursor cursor = database.rawQuery(context.getString(R.string.sql_local_books_get_format_count_from_path),
                new String[]{currentLibraryId(), path});

            // Stays -1 when the query gives no cursor, and then the map is left alone.
            int count = -1;
            int bookId = 0;
            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getInt(cursor.getColumnIndex("count"));
                bookId = cursor.getInt(cursor.getColumnIndex("book_id"));
                cursor.close();
            }
            if (count != -1 && count < 2) {
                bookTimestamps.remove(bookId);
            }
        }

        database.delete("books", "local_path = ?", new String[] {path});
        notifyLibraryChanged();
    }

    /**
     * Only runs when AppSettings.storagePermissionGranted is set. Database rows are removed only for
     * files actually deleted, so a file that could not be deleted stays listed and the result is
     * false.
     */
    public boolean deleteBookFiles(int id) {
        // Without permission or an open database nothing is deleted and false is returned.
        if (!AppSettings.storagePermissionGranted || database == null || !database.isOpen()) {
            return false;
        }
        // Stays true when the book has no stored files.
        boolean delete_success = true;

        Cursor cursor = database.rawQuery(context.getString(R.string.sql_local_books_get_formats),
            new String[]{currentLibraryId(), Integer.toString(id)});

        String[] paths = null;
        int pathIndex = 0;

        if (cursor != null) {
            // Sized to the row count but filled only with paths whose file was deleted; pathIndex
            // counts them.
            paths = new String[cursor.getCount()];
            int columnIndexPath = cursor.getColumnIndex("local_path");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (new File(cursor.getString(columnIndexPath)).delete()) {
                    paths[pathIndex] = cursor.getString(columnIndexPath);
                    pathIndex++;
                } else {
                    delete_success = false;
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        // The deletes run in one transaction; inside it each removeBook sees the earlier deletes,
        // so for a book with EPUB and PDF the first call counts 2 and keeps the map entry, and the
        // second counts 1 and removes it.
        database.beginTransaction();
        try {
            for (int i = 0; i < pathIndex; i++) {
                removeBook(paths[i]);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        notifyLibraryChanged();
        return delete_success;
    }

    /**
     * @param deleteOldBooks If true, checks all local book locations and removes the entries of missing files from database.
     * @param silent         If true, there is no user information via Snackbar about the progress of importing new books.
     */
    public void refresh(boolean deleteOldBooks, final boolean silent) {
        // Both tasks run on the serial executor, and the import is started from the remover's
        // onPostExecute, so rows of missing files are gone before the folder is scanned.
        if (deleteOldBooks) {
            new MissingBookRemover() {
                @Override
                protected void onPostExecute(Object success) {
                    importLocalBooks(silent);
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            importLocalBooks(silent);
        }
    }

    /**
     * Scans the download folder in the background, then copies the returned book ids and
     * timestamps into the map with put so observers are notified, and unless silent shows how many
     * books were found.
     */
    private void importLocalBooks(final boolean silent) {
        new FolderImporter() {
            @Override
            protected void onPostExecute(Object object) {
                HashMap<Integer, Long> updated = (HashMap<Integer, Long>) object;
                if (updated != null && updated.size() > 0 && bookTimestamps != null) {
                    for (Map.Entry<Integer, Long> entry : updated.entrySet()) {
                        bookTimestamps.put(entry.getKey(), entry.getValue());
                    }
                }

                if (!silent) {
                    View mainLayout = null;
                    BaseActivity baseActivity = AppHolder.getCurrentActivity();
                    if (baseActivity != null) {
                        mainLayout = baseActivity.coordinatorLayout;
                    }

                    if (mainLayout != null) {
                        SnackbarHelper.show(Snackbar.make(mainLayout, mainLayout.getResources()
                            .getString(R.string.snackbar_local_import_done, updated != null ? updated.size() : 0), Snackbar.LENGTH_LONG))
                            .show();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Marks the local data of the selected filter as changed; it is also called from background
     * threads.
     */
    private static void notifyLibraryChanged() {
        try {
            AppHolder.getSettings().getSelectedFilter().invalidateLocal();
        } catch (Exception ignored) {
            // notifying is best effort
        }
    }

    /**
     * Uses the path currently selected in settings, not libraryPath, and gives "-1" when that path
     * has no library row.
     */
    String currentLibraryId() {
        return libraryIdFor(AppHolder.getSettings().getSelectedPath());
    }

    private String libraryIdFor(String libraryName) {
        return Long.toString(libraryIds.get(libraryName) != null ? libraryIds.get(libraryName) : -1L);
    }

    /**
     * Locked like the library inserts; the map is replaced by a new one, so it is left empty when
     * the query gives no cursor.
     */
    private synchronized void loadLibraryIds() {
        if (database == null) {
            return;
        }

        libraryIds = Collections.synchronizedMap(new HashMap<String, Long>());
        Cursor data = database.rawQuery(context.getString(R.string.sql_local_books_get_libraries), null);
        if (data == null) {
            return;
        }
        int columnIndexId = data.getColumnIndex("_id");
        int columnIndexPath = data.getColumnIndex("remotePath");
        data.moveToFirst();
        while (!data.isAfterLast()) {
            libraryIds.put(data.getString(columnIndexPath), data.getLong(columnIndexId));
            data.moveToNext();
        }
        data.close();
    }


    // ASYNC TASKS


    /**
     * Interface definition for a callback to be invoked when the local book list is ready to use.
     */
    public interface ReadyListener {
        /**
         * Called when the local book list is ready to be used.
         */
        void onReady();
    }

    /**
     * Matches files in the download folder against the selected library by base name and format,
     * stores each match in "books" with the file's last-modified time, and returns a map of book
     * id to that time, or null when there is nothing to scan.
     */
    class FolderImporter extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            if (context == null || libraryIds == null || database == null) {
                return null;
            }

            // Read once so the whole scan stores its rows under the same library even if the
            // selection changes meanwhile.
            String libraryPathCurrent = AppHolder.getSettings().getSelectedPath();

            // Uses the "downloadDir" setting, falling back to the public Downloads folder.
            String downloadDir = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("downloadDir", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());

            String[] formatsLibrary = AppHolder.getLibrary().getFormats();

            if (formatsLibrary.length == 0) {
                return null;
            }
            final ArrayList<String> fileTypes = new ArrayList<>(formatsLibrary.length);
            // Each format becomes an uppercase extension with its dot, for example "epub" becomes
            // ".EPUB"; the list holds them in reverse order.
            for (int i = formatsLibrary.length - 1; i >= 0; i--) {
                fileTypes.add("." + formatsLibrary[i].toUpperCase());
            }

            File downloadFolder = new File(downloadDir);

            if (!downloadFolder.exists() || !downloadFolder.isDirectory()) {
                return null;
            }

            // list files by filetype
            File[] files = downloadFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    int lastDotPos = s.lastIndexOf('.');
                    // lastDotPos > 0 rejects names with no base name such as ".epub"; the
                    // extension is compared in uppercase, so "Dune.Epub" matches ".EPUB".
                    return lastDotPos > 0 && fileTypes.contains(s.substring(lastDotPos).toUpperCase());
                }
            });

            if (files == null || files.length == 0) {
                return null;
            }

            // sort by filetype into 2d array
            String[][] fileNames = new String[fileTypes.size()][files.length];
            int[] indexTypes = new int[fileTypes.size()];
            // The names of the files found, keyed by base name and uppercased extension, for
            // example "Dune.EPUB" for the file "Dune.epub".
            HashMap<String, String> foundNames = new HashMap<>();
            for (int i = 0; i < indexTypes.length; i++) {
                indexTypes[i] = 0;
            }
            int indexType;
            for (File file : files) {
                // The filter checks only names, so a folder called "x.epub" would pass it and is
                // skipped here.
                if (file.isDirectory()) {
                    continue;
                }
                String filename = file.getName();
                int lastDotPos = filename.lastIndexOf('.');
                // indexOf always finds the extension here because the filter only let matching
                // names through.
                indexType = fileTypes.indexOf(filename.substring(lastDotPos).toUpperCase());
                fileNames[indexType][indexTypes[indexType]] = filename.substring(0, lastDotPos);
                indexTypes[indexType]++;
                foundNames.put(filename.substring(0, lastDotPos) + fileTypes.get(indexType), filename);
            }

            // Same lock as addBook, so only one of the two creates the library row.
            synchronized (LocalBooksHelper.this) {
                if (!libraryIds.containsKey(libraryPathCurrent)) {
                    ContentValues values = new ContentValues();
                    values.put("remotePath", libraryPathCurrent);
                    long libraryId = database.insertWithOnConflict("libraries", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    if (libraryId == -1) {
                        return null;
                    }
                    libraryIds.put(libraryPathCurrent, libraryId);
                }
            }

            HashMap<Integer, Long> booksUpdated = new HashMap<>();

            // find books in library by filetype
            Cursor cursor;
            for (int type = 0; type < fileNames.length; type++) {
                if (indexTypes[type] == 0) {
                    continue;
                }

                // concatenate all filenames into string
                String query_filenames = "";
                for (int file = 0; file < indexTypes[type]; file++) {
                    query_filenames += "'" + fileNames[type][file].replace("'", "''") + "', ";
                }
                query_filenames = query_filenames.substring(0, query_filenames.length() - 2);

                LibraryCursorManager library = AppHolder.getLibrary();
                // The extension without its dot, for example "EPUB".
                String filetype = fileTypes.get(type).substring(1);

                cursor = library.database.query(
                    String.format(library.context.getString(R.string.sql_local_books_get_ids), query_filenames),
                    filetype, 1);

                if (cursor != null) {
                    int columnIndexID = cursor.getColumnIndex("id");
                    int columnIndexHasCover = cursor.getColumnIndex("has_cover");
                    int columnIndexDescription = cursor.getColumnIndex("comment");
                    int columnIndexTitle = cursor.getColumnIndex("title");
                    int columnIndexAuthor = cursor.getColumnIndex("authors");
                    int columnIndexRating = cursor.getColumnIndex("rating");
                    int columnIndexSeries = cursor.getColumnIndex("series");
                    int columnIndexSeriesNr = cursor.getColumnIndex("series_index");
                    int columnIndexFilename = cursor.getColumnIndex("name");

                    String description;

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Each file type's rows are written in one transaction.
                        database.beginTransaction();
                        try {
                            while (!cursor.isAfterLast()) {
                                ContentValues values = new ContentValues();

                                // The path is the download folder and the file's name as found, for
                                // example "/sdcard/Download" + "/" + "Dune.epub".
                                String filename = downloadDir + "/" + foundNames.get(cursor.getString(columnIndexFilename) + fileTypes.get(type));
                                // Uses the file's modification time, not the current time as
                                // addBook does.
                                long lastModified = new File(filename).lastModified();
                                values.put("timestamp", lastModified);
                                values.put("local_path", filename);
                                values.put("library_id", libraryIds.get(libraryPathCurrent));
                                if (cursor.getInt(columnIndexHasCover) == 1) {
                                    // The cover path is the library's currentLibrary followed by
                                    // the book's own path and "/cover.jpg".
                                    values.put("cover", AppHolder.getLibrary().currentLibrary +
                                        cursor.getString(cursor.getColumnIndex("path")) + "/cover.jpg");
                                }
                                description = cursor.getString(columnIndexDescription);
                                if (description != null) {
                                    // The stored description is plain text from the HTML comment
                                    // with trailing whitespace, such as the newlines paragraph
                                    // tags leave, cut off; an empty result gives posLastNotSpace
                                    // -1 and an empty string.
                                    CharSequence html = Html.fromHtml(description);
                                    int posLastNotSpace = html.length() - 1;
                                    while (posLastNotSpace > 0 && Character.isWhitespace(html.charAt(posLastNotSpace))) {
                                        posLastNotSpace--;
                                    }
                                    description = html.subSequence(0, posLastNotSpace + 1).toString();
                                }
                                values.put("description", description);

                                // book details
                                values.put("book_id", cursor.getInt(columnIndexID));
                                values.put("title", cursor.getString(columnIndexTitle));
                                values.put("author", cursor.getString(columnIndexAuthor));
                                values.put("rating", cursor.getInt(columnIndexRating));
                                values.put("series", cursor.getString(columnIndexSeries));
                                values.put("series_nr", cursor.getInt(columnIndexSeriesNr));

                                // Keyed by book id, so a book found in two formats keeps the time
                                // of the last one written.
                                booksUpdated.put(values.getAsInteger("book_id"), values.getAsLong("timestamp"));

                                database.insertWithOnConflict("books", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                                cursor.moveToNext();
                            }
                            database.setTransactionSuccessful();
                        } finally {
                            database.endTransaction();
                        }
                    }
                    cursor.close();
                }
            }

            notifyLibraryChanged();
            return booksUpdated;
        }
    }

    /**
     * Deletes the "books" rows of the selected library whose files no longer exist, in one
     * transaction; it always returns null.
     */
    public class MissingBookRemover extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            return deleteMissingBooks();
        }

        private Void deleteMissingBooks() {
            if (context == null || libraryIds == null || database == null) {
                return null;
            }
            ArrayList<String> paths = getAllBookPaths();
            if (paths == null || paths.size() == 0) {
                return null;
            }
            try {
                // Removes every path whose file exists, leaving only the missing ones; i--
                // rechecks the element that shifted into the removed slot.
                for (int i = 0; i < paths.size(); i++) {
                    if (new File(paths.get(i)).exists()) {
                        paths.remove(i);
                        i--;
                    }
                }

                database.beginTransaction();
                try {
                    for (String path : paths) {
                        database.delete("books", "local_path = ?", new String[]{path});
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }

                notifyLibraryChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns null when the selected path has no library row or the query gives no cursor.
         */
        private ArrayList<String> getAllBookPaths() {
            if (libraryIds == null || !libraryIds.containsKey(AppHolder.getSettings().getSelectedPath())) {
                return null;
            }

            Cursor cursor = database.rawQuery(context.getString(R.string.sql_local_books_get_paths),
                new String[]{currentLibraryId()});

            if (cursor == null) {
                return null;
            }

            ArrayList<String> paths = new ArrayList<>(cursor.getCount());

            int columnIndexPath = cursor.getColumnIndex("local_path");
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                paths.add(cursor.getString(columnIndexPath));
                cursor.moveToNext();
            }
            cursor.close();

            return paths;
        }
    }

    /**
     * Opens the database off the main thread; on first use getWritableDatabase also runs onCreate.
     */
    class DatabaseLoader extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            return getWritableDatabase();
        }
    }

    /**
     * Moves every stored file, in all libraries, into the folder given as params[0] and rewrites
     * its path by row id. It returns the number of files moved, or -1 when the database is not
     * open or the query gives no cursor. A missing file loses its row; a file already in the
     * folder is skipped; when the target name exists, the newer of the two files is kept and the
     * other file and its row are deleted.
     */
    class PathMigrator extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            if (context == null || database == null || !database.isOpen()) {
                return -1;
            }
            String newFolder = (String) params[0];

            Cursor data = database.rawQuery(context.getString(R.string.sql_local_books_get_all_paths), null);
            if (data == null) {
                return -1;
            }
            String[] paths = new String[data.getCount()];
            int[] ids = new int[paths.length];

            int columnIndexPath = data.getColumnIndex("local_path");
            int columnIndexId = data.getColumnIndex(BaseColumns._ID);
            int index = 0;
            data.moveToFirst();
            while (!data.isAfterLast()) {
                paths[index] = data.getString(columnIndexPath);
                ids[index] = data.getInt(columnIndexId);
                data.moveToNext();
                index++;
            }
            data.close();

            database.beginTransaction();
            // Ensures the trailing separator, for example "/sdcard/Books" becomes
            // "/sdcard/Books/", so the startsWith check and the new path both work.
            if (!newFolder.endsWith(File.separator)) {
                newFolder += File.separator;
            }
            int moved = 0;
            File currentFile, movedFile;
            String newPath;
            SQLiteStatement updateStatement = database.compileStatement(context.getString(R.string.sql_local_books_update_path));
            try {
                for (int i = index - 1; i >= 0; i--) {
                    currentFile = new File(paths[i]);
                    if (!currentFile.exists()) {
                        // delete entry if file does not exist
                        database.delete("books", "local_path = ?", new String[]{paths[i]});
                    } else {
                        if (paths[i].startsWith(newFolder)) {
                            continue;
                        }

                        newPath = newFolder + currentFile.getName();
                        movedFile = new File(newPath);
                        if (movedFile.exists()) {
                            if (movedFile.lastModified() > currentFile.lastModified()) {
                                // if newer file exists, delete entry and old file
                                database.delete("books", "local_path = ?", new String[]{paths[i]});
                                currentFile.delete();
                                continue;
                            } else {
                                // if older file exists delete entry and file
                                database.delete("books", "local_path = ?", new String[]{newPath});
                                movedFile.delete();
                            }
                        }

                        // When renameTo fails, the row keeps its old path and the file is not
                        // counted.
                        if (currentFile.renameTo(movedFile)) {
                            moved++;

                            // change path in books database
                            updateStatement.bindString(1, newPath);
                            updateStatement.bindLong(2, ids[i]);
                            updateStatement.execute();
                        }
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                updateStatement.close();
            }

            return moved;
        }
    }
}
