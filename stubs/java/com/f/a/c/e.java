// Stand-in for the OneDrive SDK's client configuration (IClientConfig), served by no registry.
package com.f.a.c;

import com.f.a.a.MsaAuthenticator;

public interface e {
    MsaAuthenticator getAuthenticator();
}
