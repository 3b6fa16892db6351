package com.velnora.eric.calibrebox.onedrive;

final class ClearFoldersRunnable implements Runnable {

	final ListFoldersCallback outer;
	/** The time of the listing this runnable was posted for. */
	final long cachedAt;

	ClearFoldersRunnable(ListFoldersCallback outer) {
		this.outer = outer;
		cachedAt = outer.store.folderCacheTime;
	}

	@Override
	public final void run()  {
		// Clears only the listing it was posted for; a newer listing keeps its own minute.
		if (outer.store.folderCacheTime == cachedAt)
			outer.store.metadataFolders = null;
	}
}
