package com.velnora.eric.calibrebox.onedrive;

import android.content.Context;

import com.onedrive.sdk.authentication.MSAAuthenticator;

/**
 * The OneDrive SDK authenticator the store builds: signs in for the app's client id.
 */
public final class OneDriveAuthenticator extends MSAAuthenticator {
	private final String clientId;

	public OneDriveAuthenticator(Context context, String clientId) {
		super(context);
		this.clientId = clientId;
	}

	@Override
	public String getClientId() {
		return clientId;
	}
}
