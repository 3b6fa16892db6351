// Stand-in for com.google.firebase.FirebaseApp, which no registry serves: an app's name and its
// data-collection flag, the members the analytics connector calls.
package com.google.firebase;

public class FirebaseApp
{
  public static final String DEFAULT_APP_NAME = "[DEFAULT]";
  private final String name;
  private final boolean dataCollectionDefaultEnabled;
  
  public FirebaseApp(String name, boolean dataCollectionDefaultEnabled)
  {
    this.name = name;
    this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
  }
  
  /** Whether this is the default app. */
  public boolean isDefaultApp()
  {
    return DEFAULT_APP_NAME.equals(name);
  }
  
  public boolean isDataCollectionDefaultEnabled()
  {
    return dataCollectionDefaultEnabled;
  }
}
