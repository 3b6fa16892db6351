// Stand-in for Firebase's DataCollectionDefaultChange event payload, which no registry serves: the
// new value of the data-collection flag.
package com.google.firebase;

public class a_2
{
  public final boolean a;
  
  public a_2(boolean a)
  {
    this.a = a;
  }
}
