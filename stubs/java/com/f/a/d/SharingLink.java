// Stand-in for the OneDrive SDK's SharingLink, served by no registry.
package com.f.a.d;

public class SharingLink {
    /** webUrl */
    public String a;
}
