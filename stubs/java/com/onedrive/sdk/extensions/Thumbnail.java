// Stand-in for the OneDrive SDK's Thumbnail, served by no registry.
package com.onedrive.sdk.extensions;

public class Thumbnail {
    public String url;
}
