// Stand-in for the OneDrive SDK's Item, served by no registry. Fields a request did not select
// stay null.
package com.onedrive.sdk.extensions;

import java.util.Calendar;

public class Item {
    public Calendar lastModifiedDateTime;
    public String name;
    public ItemReference parentReference;
    public Long size;
    /** file facet: set for files, null for folders */
    public FileFacet file;
}
