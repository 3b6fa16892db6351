package com.velnora.eric.calibrebox.cloud.dropbox;

import android.os.Handler;

import com.velnora.eric.calibrebox.cloud.CloudStorage;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The callback is held weakly so a pending search does not keep it alive. Even a null result is
 * cached on the owner.
 */
public final class CachingListFolderTask extends DropboxHandler.ListFolderTask {
    final DropboxHandler owner;
    final WeakReference<CloudStorage.ListCallback> callbackRef;

    public CachingListFolderTask(DropboxHandler owner, WeakReference<CloudStorage.ListCallback> callbackRef) {
        super();
        this.owner = owner;
        this.callbackRef = callbackRef;
    }

    @Override
    protected final void onPostExecute(final List<String> files) {
        // The list is cached before the callback runs, so the callback already sees it in
        // owner.cachedFolders.
        owner.cachedFolders = files;
        owner.listCachedAt = System.currentTimeMillis();
        // drop the cached list after a minute
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the looper of the thread that ran onPostExecute. listCachedAt is left
                // unchanged. A newer listing keeps its own minute.
                if (owner.cachedFolders == files) owner.cachedFolders = null;
            }
        }, 60000L);
        CloudStorage.ListCallback callback = callbackRef.get();
        if (callback != null) callback.onResult(files);
    }
}
