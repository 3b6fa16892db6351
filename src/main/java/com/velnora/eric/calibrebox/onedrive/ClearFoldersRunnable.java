package com.velnora.eric.calibrebox.onedrive;

final class ClearFoldersRunnable implements Runnable {

	final ListFoldersCallback outer;

	ClearFoldersRunnable(ListFoldersCallback outer) {
		this.outer = outer;
	}

	@Override
	public final void run()  {
		// Clears unconditionally, without checking folderCacheTime.
		outer.store.metadataFolders = null;
	}
}
