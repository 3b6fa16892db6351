package com.velnora.eric.calibrebox.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.text.Html;

import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.cloud.CloudStorage;
import com.velnora.eric.calibrebox.database.LibraryCursorManager;

import java.io.File;

/**
 * One book of the open library and the jobs run on its files: download (and open), send to Kindle,
 * share a link, delete the local copies. Details the caller has not filled in are read from the
 * library when a job needs them.
 */
public final class BookRecord {
    /** Formats with their file names and sizes, from Calibre's data table. */
    private static final String SQL_FORMATS =
            "SELECT format, uncompressed_size, name FROM data WHERE book = ? ORDER BY format";

    public final int id;
    public String title;
    public String author;
    public String description;
    /** Library root, the book's folder and a trailing "/". */
    public String path;
    public String coverUrl;
    public long lastModified;
    public String[] formats;
    public long[] formatSizes;
    private String[] fileNames;

    public BookRecord(int id) {
        this.id = id;
    }

    public void loadFormats() {
        formats = new String[0];
        formatSizes = new long[0];
        fileNames = new String[0];
        Cursor cursor = AppHolder.getLibrary().database.query(SQL_FORMATS, Integer.toString(id), 1);
        if (cursor == null) return;
        formats = new String[cursor.getCount()];
        formatSizes = new long[formats.length];
        fileNames = new String[formats.length];
        for (int i = 0; cursor.moveToNext(); i++) {
            formats[i] = cursor.getString(0);
            formatSizes[i] = cursor.getLong(1);
            fileNames[i] = cursor.getString(2);
        }
        cursor.close();
    }

    /**
     * Downloads the preferred format, or only notifies (and opens) when a local copy exists and
     * reload is false.
     */
    public void startDownload(boolean reload, boolean open) {
        loadDetails();
        start(preferredFormat(), reload, open, false);
    }

    public void sendToKindle() {
        loadDetails();
        start(FormatUtils.indexOfKindleFormat(formats), false, false, true);
    }

    /**
     * Shares a link to the preferred format's file.
     */
    public void share() {
        loadDetails();
        int i = preferredFormat();
        if (i < 0) return;
        CloudProviders.getClient(path).getSharedLink(path + fileName(i), new CloudStorage.StringCallback() {
            @Override
            public void onResult(String link) {
                if (link == null) return;
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, title)
                        .putExtra(Intent.EXTRA_TEXT, link);
                AppHolder.getContext().startActivity(
                        Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    public void deleteLocalFiles(ReloadListener listener) {
        AppHolder.getStorage().deleteBookFiles(id);
        if (listener != null) listener.onReload();
    }

    /**
     * Reads title, author, description, path, cover and formats from the library unless a caller
     * (the detail screen) has set them already.
     */
    private void loadDetails() {
        if (path == null) {
            LibraryCursorManager library = AppHolder.getLibrary();
            Cursor details = library.getGeneralDetails(id);
            if (details != null) {
                if (details.moveToFirst()) {
                    path = library.currentLibrary + details.getString(details.getColumnIndex("path")) + "/";
                    title = details.getString(details.getColumnIndex("title"));
                    author = details.getString(details.getColumnIndex("authors"));
                    String comment = details.getString(details.getColumnIndex("comment"));
                    description = comment != null ? Html.fromHtml(comment).toString().trim() : null;
                    lastModified = details.getLong(details.getColumnIndex("last_modified"));
                    if (details.getInt(details.getColumnIndex("has_cover")) > 0)
                        coverUrl = AppHolder.getBookClient().getCoverUri(path);
                }
                details.close();
            }
        }
        if (formats == null || fileNames == null) loadFormats();
    }

    /**
     * The default download format when it is enabled and the book has it, otherwise the largest.
     */
    private int preferredFormat() {
        SharedPreferences settings = AppHolder.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (settings.getBoolean("enableDefaultDownloadFormat", false)) {
            String defaultFormat = settings.getString("defaultDownloadFormat", "EPUB");
            for (int i = 0; i < formats.length; i++) {
                if (formats[i].equalsIgnoreCase(defaultFormat)) return i;
            }
        }
        int result = -1;
        long largest = -1;
        for (int i = 0; i < formatSizes.length; i++) {
            if (formatSizes[i] > largest) {
                largest = formatSizes[i];
                result = i;
            }
        }
        return result;
    }

    /** Calibre keeps a format as the book's file name and the lower-case format. */
    private String fileName(int i) {
        return fileNames[i] + "." + formats[i].toLowerCase();
    }

    /**
     * Starts BookDownloadService for format i. The book is recorded locally at once; the service
     * removes the record again when the download fails.
     */
    private void start(int i, boolean reload, boolean open, boolean sendToKindle) {
        if (i < 0 || path == null) return;
        Context context = AppHolder.getContext();
        String downloadDir = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("downloadDir",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
        String localPath = downloadDir + "/" + fileName(i);
        boolean notifyOnly = !reload && new File(localPath).exists();
        if (!notifyOnly) AppHolder.getStorage().addBook(id, localPath, coverUrl, description);
        Intent intent = new Intent(context, BookDownloadService.class)
                .putExtra("path", path + fileName(i))
                .putExtra("localpath", localPath)
                .putExtra("title", title)
                .putExtra("author", author)
                .putExtra("description", description)
                // Ids 0 and 1 belong to the group summaries.
                .putExtra("notificationID", id + 2)
                .putExtra("sendToKinde", sendToKindle)
                .putExtra("notifyOnly", notifyOnly)
                .putExtra("tryToOpenFile", open)
                .putExtra("coverpath", coverUrl);
        context.startService(intent);
    }

    public interface ReloadListener {
        void onReload();
    }
}
