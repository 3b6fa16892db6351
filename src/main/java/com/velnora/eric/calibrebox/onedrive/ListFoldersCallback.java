/*
 * Turns one page of OneDrive search results into the list of folders holding a metadata.db file
 * and caches it on the OneDriveStore. A ClearFoldersRunnable drops that cache a minute later. The
 * caller's ListCallback is held weakly and is only called if it still exists.
 */
package com.velnora.eric.calibrebox.onedrive;

import android.os.Handler;
import android.util.Log;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.ItemSearchCollectionPage;
import com.velnora.eric.calibrebox.cloud.CloudStorage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ListFoldersCallback implements ICallback<ItemSearchCollectionPage> {
	final OneDriveStore store;
	final WeakReference<CloudStorage.ListCallback> callbackRef;

	public ListFoldersCallback(OneDriveStore store, WeakReference<CloudStorage.ListCallback> callbackRef) {
		this.store = store;
		this.callbackRef = callbackRef;
	}

	@Override
	public final void success(ItemSearchCollectionPage result) {
		// Only the current page is read, so folders on later result pages are not found.
		List<Item> items = result.getCurrentPage();
		ArrayList foundFolders = new ArrayList(items.size());
		for (Item item : items) {
			// Only files named metadata.db count. Each path gets a trailing "/".
			if ("metadata.db".equals(item.name) && item.file != null) {
				foundFolders.add(item.parentReference.path + "/");
			}
		}
		store.metadataFolders = foundFolders;
		// The cache time is set before ClearFoldersRunnable is built because its constructor
		// copies this value; a later listing sets a new time, so the older runnable leaves the
		// newer list alone. The no-argument Handler posts to the calling thread's Looper.
		store.folderCacheTime = System.currentTimeMillis();
		// Forget the cached folder list after a minute
		new Handler().postDelayed(new ClearFoldersRunnable(this), 60000);
		CloudStorage.ListCallback listCallback = callbackRef.get();
		if (listCallback != null) {
			// An empty listing is reported as null, the same value failure() reports, so callers
			// cannot tell the two apart.
			listCallback.onResult(foundFolders.size() <= 0 ? null : foundFolders);
		}
	}

	@Override
	public final void failure(ClientException exception) {
		Log.e("Onedrive", "error");
		exception.printStackTrace();
		CloudStorage.ListCallback listCallback = callbackRef.get();
		if (listCallback != null) {
			listCallback.onResult(null);
		}
	}
}
