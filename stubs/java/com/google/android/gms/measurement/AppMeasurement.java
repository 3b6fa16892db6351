// Stand-in for com.google.android.gms.measurement.AppMeasurement (analytics), which no registry
// serves here: plain, one instance per process that keeps the data-collection flag it is given.
package com.google.android.gms.measurement;

import android.content.Context;
import android.os.Bundle;

public class AppMeasurement
{
  private static AppMeasurement instance;
  /** True when the flag is set through {@link #b}, false when through {@link #a}. */
  public final boolean c;
  public final Flag b;
  public final Service a;
  
  private AppMeasurement(boolean enabled)
  {
    c = false;
    b = new Flag(enabled);
    a = new Service(b);
  }
  
  public static synchronized AppMeasurement a(Context context, Bundle bundle)
  {
    if (instance == null) {
      instance = new AppMeasurement(bundle.getBoolean("dataCollectionDefaultEnabled", true));
    }
    return instance;
  }
  
  public boolean isDataCollectionEnabled()
  {
    return b.enabled;
  }
  
  public static final class Flag
  {
    private volatile boolean enabled;
    
    Flag(boolean enabled)
    {
      this.enabled = enabled;
    }
    
    public void a(boolean enabled)
    {
      this.enabled = enabled;
    }
    
    public void b(boolean enabled)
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
    
    public Flag d()
    {
      return flag;
    }
  }
}
