/*
 * Finishes a logout that precedes a reconnect: the client is dropped, the listener is queued, and
 * login starts again. Only a successful logout also saves the "drive" provider as disabled.
 */
package com.velnora.eric.calibrebox.onedrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.cloud.CloudStorage;
import com.velnora.eric.calibrebox.util.AppHolder;

public final class ReconnectCallback implements ICallback<Void> {

	final OneDriveStore store;
	final CloudStorage.ReadyCallback listener;

	public ReconnectCallback(OneDriveStore store, CloudStorage.ReadyCallback listener) {
		this.store = store;
		this.listener = listener;
	}

	@Override
	public final void failure(ClientException exception) {
		store.client = null;
		// Queued before login() so that the listener is already waiting when a successful login
		// runs the queued callbacks.
		store.whenReady(listener);
		store.login();
	}

	@Override
	public final void success(Void result) {
		store.client = null;
		CloudProviders.saveProviderEnabled("drive", false, AppHolder.getContext());
		store.whenReady(listener);
		store.login();
	}

}
