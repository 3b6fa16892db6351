// Stand-in for the OneDrive SDK's ItemReference, served by no registry.
package com.f.a.d;

public class ItemReference {
    /** path, e.g. "/drive/root:/Calibre Library" */
    public String a;
}
