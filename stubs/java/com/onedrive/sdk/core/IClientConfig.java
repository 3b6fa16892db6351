// Stand-in for the OneDrive SDK's client configuration (IClientConfig), served by no registry.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public interface IClientConfig {
    MSAAuthenticator getAuthenticator();
}
