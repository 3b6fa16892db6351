/*
 * Maps a file extension to a MIME type, trying the platform table first and falling back to fixed
 * ebook types.
 */
package com.velnora.eric.calibrebox.util;

import android.webkit.MimeTypeMap;

public final class MimeTypes {
    public static String getMimeType(String extension) {
        // Null or empty input returns null before any lookup.
        if(extension == null || extension.equals("")) return null;
        // The platform table is queried with the extension exactly as given.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if(type != null) return type;
        // Only this fallback lowercases the extension. azw and azw3 share a type, and anything
        // unlisted returns null.
        switch (extension.toLowerCase()) {
            case "epub":
                return "application/epub+zip";
            case "azw":
            case "azw3":
                return "application/vnd.amazon.ebook";
            case "mobi":
                return "application/x-mobipocket-ebook";
            case "fb2":
                return "application/x-fictionbook+xml";
            case "lit":
                return "application/x-ms-reader";
            case "pkg":
                return "application/x-newton-compatible-pkg";
            case "rb":
                return "application/x-rocketbook";
            case "lrf":
                return "application/x-ext-lrf";
            case "tcr":
                return "application/x-tcr-ebook";
            case "snb":
                return "application/x-snb-ebook";
            default:
                return null;
        }
    }
}
