// Stand-in for the OneDrive SDK's ItemReference, served by no registry.
package com.onedrive.sdk.extensions;

public class ItemReference {
    /** path, e.g. "/drive/root:/Calibre Library" */
    public String path;
}
