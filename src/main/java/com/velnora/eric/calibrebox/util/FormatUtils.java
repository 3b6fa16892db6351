package com.velnora.eric.calibrebox.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Book formats the Kindle app reads, and the intent that opens a file in it.
 */
public final class FormatUtils {

    /** Kindle formats, most preferred first. */
    static final String[] KINDLE_FORMATS = {"AZW3", "AZW", "MOBI", "PDF"};

    public static boolean hasAnyFormat(String[] formats) {
        return indexOfKindleFormat(formats) >= 0;
    }

    /**
     * Index in formats of the most preferred Kindle format, or -1 when there is none.
     */
    static int indexOfKindleFormat(String[] formats) {
        if (formats == null) return -1;
        for (String kindleFormat : KINDLE_FORMATS) {
            for (int i = 0; i < formats.length; i++) {
                if (kindleFormat.equalsIgnoreCase(formats[i])) return i;
            }
        }
        return -1;
    }

    /**
     * An ACTION_VIEW intent for the local file, shared through the FileProvider and addressed to
     * the Kindle app.
     */
    public static Intent createViewIntent(String localPath) {
        Uri uri = FileProvider.getUriForFile(AppHolder.getContext(), "com.example.calibrebox.fileprovider", new File(localPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, MimeTypes.getMimeType(MimeTypeMap.getFileExtensionFromUrl(uri.toString())));
        intent.setPackage("com.amazon.kindle");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
