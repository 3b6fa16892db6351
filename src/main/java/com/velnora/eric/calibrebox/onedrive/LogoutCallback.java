/*
 * Handles the result of a OneDrive logout: either outcome drops the store's client, but only a
 * successful logout also saves the "drive" provider as disabled.
 */
package com.velnora.eric.calibrebox.onedrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.util.AppHolder;

public final class LogoutCallback implements ICallback<Void> {
	final OneDriveStore store;

	public LogoutCallback(OneDriveStore store) {
		this.store = store;
	}

	@Override
	public final void failure(ClientException exception) {
		store.client = null;
	}

	@Override
	public final void success(Void result) {
		store.client = null;
		CloudProviders.saveProviderEnabled("drive", false, AppHolder.getContext());
	}
}
