// Stand-in for the OneDrive SDK's Permission (the answer to createLink), served by no registry.
package com.f.a.d;

public class ad {
    /** link */
    public SharingLink a;
}
