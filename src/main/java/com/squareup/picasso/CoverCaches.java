package com.squareup.picasso;

import android.os.AsyncTask;

import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.cloud.CloudStorage;
import com.velnora.eric.calibrebox.util.AppHolder;

/**
 * The app's cover cache clearing. It sits in Picasso's package to reach Picasso's memory cache.
 */
public final class CoverCaches {

    /**
     * Empties Picasso's memory cache.
     */
    public static void clearMemoryCache(Picasso picasso) {
        picasso.cache.clear();
    }

    /**
     * Drops the covers of changed books from the disk caches and from Picasso's memory cache, in
     * every size. Each parameter array holds cover paths ending in "cover.jpg".
     */
    public static final class InvalidateCoversTask extends AsyncTask<String[], Void, Void> {
        @Override
        protected Void doInBackground(String[]... params) {
            Picasso picasso = AppHolder.peekPicasso();
            for (String[] covers : params) {
                for (String cover : covers) {
                    CloudStorage client = CloudProviders.getClient(cover);
                    client.removeCovers(cover);
                    if (picasso != null) {
                        String folder = cover.substring(0, cover.length() - "cover.jpg".length());
                        picasso.invalidate(client.getTinyCoverUri(folder));
                        picasso.invalidate(client.getCoverUri(folder));
                        picasso.invalidate(client.getLargeCoverUri(folder));
                    }
                }
            }
            return null;
        }
    }
}
