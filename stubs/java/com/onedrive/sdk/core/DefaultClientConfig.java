// Stand-in for the OneDrive SDK's DefaultClientConfig, served by no registry: a configuration
// that carries the authenticator it was created with.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public class DefaultClientConfig implements IClientConfig {
    private final MSAAuthenticator authenticator;

    private DefaultClientConfig(MSAAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public static DefaultClientConfig createWithAuthenticator(MSAAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }
}
