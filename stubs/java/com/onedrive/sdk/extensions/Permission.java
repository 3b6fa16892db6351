// Stand-in for the OneDrive SDK's Permission (the answer to createLink), served by no registry.
package com.onedrive.sdk.extensions;

public class Permission {
    public SharingLink link;
}
