// Stand-in for com.google.android.gms.measurement.AppMeasurement (analytics), which no registry
// serves here: plain, one instance per process that keeps the data-collection flag it is given.
package com.google.android.gms.measurement;

import android.content.Context;
import android.os.Bundle;

public class AppMeasurement
{
  private static AppMeasurement instance;
  /** True when the flag is set through {@link #delegate}, false when through {@link #service}. */
  public final boolean usesDelegate;
  public final Flag delegate;
  public final Service service;
  
  private AppMeasurement(boolean enabled)
  {
    usesDelegate = false;
    delegate = new Flag(enabled);
    service = new Service(delegate);
  }
  
  public static synchronized AppMeasurement getInstance(Context context, Bundle bundle)
  {
    if (instance == null) {
      instance = new AppMeasurement(bundle.getBoolean("dataCollectionDefaultEnabled", true));
    }
    return instance;
  }
  
  public boolean isDataCollectionEnabled()
  {
    return delegate.enabled;
  }
  
  public static final class Flag
  {
    private volatile boolean enabled;
    
    Flag(boolean enabled)
    {
      this.enabled = enabled;
    }
    
    public void setDataCollectionEnabled(boolean enabled)
    {
      this.enabled = enabled;
    }
  }
  
  public static final class Service
  {
    private final Flag flag;
    
    Service(Flag flag)
    {
      this.flag = flag;
    }
    
    public Flag getFlag()
    {
      return flag;
    }
  }
}
