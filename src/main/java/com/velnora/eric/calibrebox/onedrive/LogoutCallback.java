package com.velnora.eric.calibrebox.onedrive;

import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.util.AppHolder;

/**
 * Either outcome drops the client. Only a successful logout marks the provider disabled.
 */
public final class LogoutCallback implements com.f.a.b.c_2 {
	final OneDriveStore store;

	public LogoutCallback(OneDriveStore store) {
		this.store = store;
	}

	@Override
	public final void a(com.f.a.c.b_2 exception) {
		store.client = null;
	}

	@Override
	public final void a(Object obj) {
		store.client = null;
		CloudProviders.saveProviderEnabled("drive", false, AppHolder.getContext());
	}
}
