// Stand-in for the OneDrive SDK's ThumbnailSet, served by no registry.
package com.f.a.d;

public class ak {
    /** large (800 px longest edge) */
    public aj a;
    /** medium (176 px) */
    public aj b;
    /** small (96 px) */
    public aj c;
}
