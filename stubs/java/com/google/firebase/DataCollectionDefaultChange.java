// Stand-in for Firebase's DataCollectionDefaultChange event payload, which no registry serves: the
// new value of the data-collection flag.
package com.google.firebase;

public class DataCollectionDefaultChange
{
  public final boolean enabled;
  
  public DataCollectionDefaultChange(boolean enabled)
  {
    this.enabled = enabled;
  }
}
