// Stand-in for the OneDrive SDK's SharingLink, served by no registry.
package com.onedrive.sdk.extensions;

public class SharingLink {
    public String webUrl;
}
