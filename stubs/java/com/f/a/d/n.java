// Stand-in for the OneDrive SDK's IOneDriveClient, served by no registry.
package com.f.a.d;

import com.f.a.a.MsaAuthenticator;

public interface n {
    /** getAuthenticator */
    MsaAuthenticator a();

    /** getDrive */
    LocalDrive d();
}
