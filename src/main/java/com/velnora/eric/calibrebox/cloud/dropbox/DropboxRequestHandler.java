/*
 * Loads book covers for Picasso from Dropbox thumbnails, with a disk cache in front of them. load
 * turns the URI prefix and the requested target size into one of three thumbnail sizes and lowers
 * the size on metered or data-saving networks. It then tries the disk cache, then a network
 * thumbnail through DropboxHandler.openStream, then any size already cached. Each size has its own
 * cache key: the path prefixed with "tiny:", the bare path, or the path prefixed with "large:".
 * evictCovers removes all three.
 */
package com.velnora.eric.calibrebox.cloud.dropbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.dropbox.core.v2.files.ThumbnailSize;
import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.cloud.DiskBitmapCache;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.FileNames;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class DropboxRequestHandler extends DiskBitmapCache {
    private static final ThumbnailSize[] sizes = { // indexed by size: tiny, small, large
            ThumbnailSize.W128H128,
            ThumbnailSize.W640H480,
            ThumbnailSize.W1024H768
    };
    private ConnectivityManager connectivity;

    public DropboxRequestHandler(Context context) {
        super(context.getCacheDir().getPath() + File.separator + "covers");
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public final boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        // Compares the URI scheme, which has no colon, against each prefix, so "dropbox",
        // "dropboxlarge" and "dropboxtiny" are accepted.
        return "dropbox:".startsWith(scheme) || "dropboxlarge:".startsWith(scheme) || "dropboxtiny:".startsWith(scheme);
    }

    @Override
    public final RequestHandler.Result load(Request request, int networkPolicy) throws IOException {
        final String dbPath;
        int size = 1; // 0 = tiny, 1 = small, 2 = large
        boolean cacheOnly = false;
        String urlString = request.uri.toString();
        if (urlString.startsWith("dropbox:"))
            dbPath = urlString.replace("dropbox:", "");
        else if (urlString.startsWith("dropboxlarge:")) {
            dbPath = urlString.replace("dropboxlarge:", "");
            size = 2;
        }
        else {
            dbPath = urlString.replace("dropboxtiny:", "");
            size = 0;
        }

        // Only a plain "dropbox:" URI is resized by target: a 120x160 target gives tiny, served
        // from cache only; 200x300 stays small; 800x600 becomes large.
        if (size == 1 && request.hasSize()) { // pick the size from the requested target dimensions
            int maxSide = Math.max(request.targetWidth, request.targetHeight);
            if (maxSide <= 240) {
                size = 0;
                cacheOnly = true;
            } else if (maxSide >= 768) {
                size = 2;
            }
        }
        boolean meteredNetwork;
        if (size != 0) { // tiny doesn't depend on metered connection setting
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                meteredNetwork = connectivity.isActiveNetworkMetered();
            } else {
                NetworkInfo ni = connectivity.getActiveNetworkInfo();
                // Before Jelly Bean only Wi-Fi, Bluetooth and Ethernet count as unmetered; having
                // no active network counts as metered.
                if (ni != null) {
                    switch (ni.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_BLUETOOTH:
                        case ConnectivityManager.TYPE_ETHERNET:
                            meteredNetwork = false;
                            break;
                        default:
                            meteredNetwork = true;
                    }
                } else
                    meteredNetwork = true;
            }
            // On Android N and later, an enabled data saver is treated like a metered network.
            if (meteredNetwork || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ((ConnectivityManager) AppHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)) {
                // On a costly network each size drops one step and is marked cache-only: small
                // becomes tiny, large becomes small.
                if (size == 1) {
                    cacheOnly = true;
                    size = 0;
                } else {
                    cacheOnly = true;
                    size = 1;
                }
            }
        }
        // use the next larger cover if it is already in the disk cache
        if (cacheOnly && !initializing && diskCache != null && NetworkPolicy.shouldReadFromDiskCache(networkPolicy)
                && diskCache.get(FileNames.fileNameFor(size == 0 ? dbPath : "large:" + dbPath)) != null) {
            // A cache-only request is raised back by one step when the next size is already on
            // disk: a small cover asked for on mobile data is still served at small size if the
            // bare-path key is cached.
            if (size == 0)
                size = 1;
            else
                size = 2;
        }
        String bitmapId = FileNames.fileNameFor((size == 0 ? "tiny:" : size == 2 ? "large:" : "") + dbPath);
        // Disk reads go through the shared lock used by the parent cache.
        if (NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
            synchronized (lock) {
                Bitmap cached = loadBitmap(bitmapId);
                if (cached != null) {
                    return new RequestHandler.Result(cached, Picasso.LoadedFrom.DISK);
                }
            }
        }

        DropboxHandler dropbox = CloudProviders.peekDropboxClient();
        // Without a Dropbox client no network fetch or fallback is tried.
        if (dropbox == null)
            return null;
        InputStream is = dropbox.openStream(dbPath, sizes[size]);
        if (is != null) {
            Bitmap myBitmap;
            try {
                myBitmap = decodeBitmap(is);
            } finally {
                is.close();
            }
            if (NetworkPolicy.shouldWriteToDiskCache(networkPolicy))
                storeBitmap(bitmapId, myBitmap);
            return new RequestHandler.Result(myBitmap, Picasso.LoadedFrom.NETWORK);
        } else if (NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
            synchronized (lock) {
                Bitmap bmp = loadBitmap(FileNames.fileNameFor("large:" + dbPath));
                if (bmp == null)
                    bmp = loadBitmap(FileNames.fileNameFor(dbPath));
                if (bmp == null)
                    bmp = loadBitmap(FileNames.fileNameFor("tiny:" + dbPath));
                if (bmp != null) {
                    return new RequestHandler.Result(bmp, Picasso.LoadedFrom.DISK);
                }
            }
        }
        return null;
    }

    public final void evictCovers(String dbPath) {
        synchronized (lock) {
            // Waits for the parent cache to finish initializing so that the removals below reach
            // the disk cache.
            while (initializing) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
            if (diskCache != null) {
                // Each key is removed on its own, so an IOException on one size still lets the
                // other two be removed.
                try {
                    diskCache.remove(FileNames.fileNameFor("large:" + dbPath));
                } catch (IOException ignored) {}
                try {
                    diskCache.remove(FileNames.fileNameFor("tiny:" + dbPath));
                } catch (IOException ignored) {}
                try {
                    diskCache.remove(FileNames.fileNameFor(dbPath));
                } catch (IOException ignored) {}
            }
        }
    }
}
