// Stand-in for Firebase's DataCollectionDefaultChange event payload, which no registry serves: the
// new value of the data-collection flag.
package com.google.firebase;

public class DataCollectionDefaultChange
{
  public final boolean a;
  
  public DataCollectionDefaultChange(boolean a)
  {
    this.a = a;
  }
}
