// Stand-in for the OneDrive SDK's File facet, served by no registry: its presence marks an item
// as a file.
package com.onedrive.sdk.extensions;

public class FileFacet {
}
