package com.velnora.eric.calibrebox.onedrive;

import android.os.Handler;
import android.util.Log;

import com.f.a.d.p;
import com.f.a.d.v;
import com.velnora.eric.calibrebox.cloud.CloudStorage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the folders holding metadata.db and caches them on the store for a minute.
 */
public final class ListFoldersCallback implements com.f.a.b.c_2 {
	final OneDriveStore store;
	final WeakReference callbackRef;

	public ListFoldersCallback(OneDriveStore store, WeakReference callbackRef) {
		this.store = store;
		this.callbackRef = callbackRef;
	}

	@Override
	public final void a(Object result) {
		List<v> items = ((p) result).a();
		ArrayList foundFolders = new ArrayList(items.size());
		for (v item : items) {
			// Only items named metadata.db with e set count. Each path gets a trailing "/".
			if ("metadata.db".equals(item.b) && item.e != null) {
				foundFolders.add(item.c.a + "/");
			}
		}
		store.metadataFolders = foundFolders;
		store.folderCacheTime = System.currentTimeMillis();
		// Forget the cached folder list after a minute
		new Handler().postDelayed(new ClearFoldersRunnable(this), 60000);
		// The caller may be gone by now. The cache is still filled.
		CloudStorage.ListCallback listCallback = (CloudStorage.ListCallback) callbackRef.get();
		if (listCallback != null) {
			// An empty result is reported as null, the same as an error.
			listCallback.onResult(foundFolders.size() <= 0 ? null : foundFolders);
		}
	}

	@Override
	public final void a(com.f.a.c.b_2 exception) {
		Log.e("Onedrive", "error");
		exception.printStackTrace();
		CloudStorage.ListCallback listCallback = (CloudStorage.ListCallback) callbackRef.get();
		if (listCallback != null) {
			listCallback.onResult(null);
		}
	}
}
