// Stand-in for the OneDrive SDK's ThumbnailSet, served by no registry.
package com.onedrive.sdk.extensions;

public class ThumbnailSet {
    /** large (800 px longest edge) */
    public Thumbnail large;
    /** medium (176 px) */
    public Thumbnail medium;
    /** small (96 px) */
    public Thumbnail small;
}
