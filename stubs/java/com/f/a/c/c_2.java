// Stand-in for the OneDrive SDK's DefaultClientConfig, served by no registry: a configuration
// that carries the authenticator it was created with.
package com.f.a.c;

import com.f.a.a.MsaAuthenticator;

public class c_2 implements e {
    private final MsaAuthenticator authenticator;

    private c_2(MsaAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    /** createWithAuthenticator */
    public static c_2 a(MsaAuthenticator authenticator) {
        return new c_2(authenticator);
    }

    @Override
    public MsaAuthenticator getAuthenticator() {
        return authenticator;
    }
}
