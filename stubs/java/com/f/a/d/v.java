// Stand-in for the OneDrive SDK's Item, served by no registry. Fields a request did not select
// stay null.
package com.f.a.d;

import java.util.Calendar;

public class v {
    /** lastModifiedDateTime */
    public Calendar a;
    /** name */
    public String b;
    /** parentReference */
    public ItemReference c;
    /** size */
    public Long d;
    /** file facet: set for files, null for folders */
    public FileFacet e;
}
