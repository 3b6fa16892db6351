package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton around one AppMeasurement instance, created on first call to a(...) and
 * reused after that.
 */
public class AnalyticsConnectorImpl
  implements AnalyticsConnector
{
  private static volatile AnalyticsConnector b;
  @VisibleForTesting
  private final AppMeasurement c;
  @VisibleForTesting
  final Map<String, Object> a;
  
  private AnalyticsConnectorImpl(AppMeasurement measurement)
  {
    Preconditions.checkNotNull(measurement);
    c = measurement;
    a = new ConcurrentHashMap<>();
  }
  
  @KeepForSdk
  public static AnalyticsConnector a(FirebaseApp app, Context context, Subscriber subscriber)
  {
    Preconditions.checkNotNull(app);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(context.getApplicationContext());
    // Double-checked locking. b is volatile, so a thread that sees it non-null also sees the fully
    // built instance.
    if (b == null) {
      synchronized (AnalyticsConnectorImpl.class)
      {
        if (b == null)
        {
          Bundle bundle = new Bundle(1);
          // The subscription and the dataCollectionDefaultEnabled entry are added only when
          // app.c() holds. Otherwise the bundle stays empty.
          if (app.c())
          {
            // Forward later changes of the data collection flag to the measurement instance.
            subscriber.a(com.google.firebase.DataCollectionDefaultChange.class, Runnable::run, event -> {
              boolean enabled = ((com.google.firebase.DataCollectionDefaultChange) event.b).a;
              // Instance creation holds this same class lock. The handler therefore waits until b
              // has been assigned before it reads b.
              synchronized (AnalyticsConnectorImpl.class)
              {
                AppMeasurement measurement = ((AnalyticsConnectorImpl) b).c;
                if (measurement.c) {
                  measurement.b.a(enabled);
                } else {
                  measurement.a.d().b(enabled);
                }
              }
            });
            bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
          }
          b = new AnalyticsConnectorImpl(AppMeasurement.a(context, bundle));
        }
      }
    }
    return b;
  }
}
