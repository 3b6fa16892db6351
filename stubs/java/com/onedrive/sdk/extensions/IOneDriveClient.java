// Stand-in for the OneDrive SDK's IOneDriveClient, served by no registry.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public interface IOneDriveClient {
    MSAAuthenticator getAuthenticator();

    LocalDrive getDrive();
}
