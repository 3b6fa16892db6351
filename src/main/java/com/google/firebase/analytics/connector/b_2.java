package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.FirebaseApp;
import com.google.firebase.a.d;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton around one AppMeasurement instance, created on first call to a(...) and
 * reused after that.
 */
public class b_2
  implements a_2
{
  private static volatile a_2 b;
  @VisibleForTesting
  private final AppMeasurement c;
  @VisibleForTesting
  final Map<String, Object> a;
  
  private b_2(AppMeasurement measurement)
  {
    Preconditions.checkNotNull(measurement);
    c = measurement;
    a = new ConcurrentHashMap<>();
  }
  
  @KeepForSdk
  public static a_2 a(FirebaseApp app, Context context, d subscriber)
  {
    Preconditions.checkNotNull(app);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(context.getApplicationContext());
    // Double-checked locking. b is volatile, so a thread that sees it non-null also sees the fully
    // built instance.
    if (b == null) {
      synchronized (b_2.class)
      {
        if (b == null)
        {
          Bundle bundle = new Bundle(1);
          // The subscription and the dataCollectionDefaultEnabled entry are added only when
          // app.c() holds. Otherwise the bundle stays empty.
          if (app.c())
          {
            // Forward later changes of the data collection flag to the measurement instance.
            subscriber.a(com.google.firebase.a_2.class, Runnable::run, event -> {
              boolean enabled = ((com.google.firebase.a_2) event.b).a;
              // Instance creation holds this same class lock. The handler therefore waits until b
              // has been assigned before it reads b.
              synchronized (b_2.class)
              {
                AppMeasurement measurement = ((b_2) b).c;
                if (measurement.c) {
                  measurement.b.a(enabled);
                } else {
                  measurement.a.d().b(enabled);
                }
              }
            });
            bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
          }
          b = new b_2(AppMeasurement.a(context, bundle));
        }
      }
    }
    return b;
  }
}
