/*
 * Runs a OneDriveStore file download and passes its outcome to a ProgressCallback. Progress is
 * passed on only after it rises by more than 0.01 since the last report, and lock with finished
 * stops any progress update from reaching the callback once onComplete has run.
 */
package com.velnora.eric.calibrebox.onedrive;

import com.velnora.eric.calibrebox.cloud.CloudStorage;

final class DownloadTask extends OneDriveStore.FileDownloadTask {

	boolean finished = false;
	final Object lock = new Object();
	float lastProgress = 0;

	final OneDriveStore outer;
	final CloudStorage.ProgressCallback progressCallback;

	DownloadTask(OneDriveStore outer, CloudStorage.ProgressCallback progressCallback) {
		outer.super();
		this.outer = outer;
		this.progressCallback = progressCallback;
	}

	@Override
	protected void onPostExecute(Object result) {
		synchronized (lock) {
			finished = true;
			progressCallback.onComplete((String) result);
		}
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		synchronized (lock) {
			Float[] progress = (Float[]) values;
			// Example: after 0.25 has been reported, 0.255 is dropped and 0.261 is sent; nothing
			// is sent once finished is set.
			if (!finished && progress[0] - lastProgress > 0.01f) {
				lastProgress = progress[0];
				progressCallback.onProgress(progress[0]);
			}
		}
	}
}
