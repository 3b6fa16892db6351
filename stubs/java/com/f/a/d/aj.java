// Stand-in for the OneDrive SDK's Thumbnail, served by no registry.
package com.f.a.d;

public class aj {
    /** url */
    public String a;
}
