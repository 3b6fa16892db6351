package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.FirebaseApp;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton around one AppMeasurement instance, created on first call to
 * getInstance(...) and reused after that.
 */
public class AnalyticsConnectorImpl
  implements AnalyticsConnector
{
  private static volatile AnalyticsConnector instance;
  @VisibleForTesting
  private final AppMeasurement appMeasurement;
  @VisibleForTesting
  final Map<String, Object> listeners;
  
  private AnalyticsConnectorImpl(AppMeasurement measurement)
  {
    Preconditions.checkNotNull(measurement);
    appMeasurement = measurement;
    listeners = new ConcurrentHashMap<>();
  }
  
  @KeepForSdk
  public static AnalyticsConnector getInstance(FirebaseApp app, Context context, Subscriber subscriber)
  {
    Preconditions.checkNotNull(app);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(context.getApplicationContext());
    // Double-checked locking. instance is volatile, so a thread that sees it non-null also sees the
    // fully built instance.
    if (instance == null) {
      synchronized (AnalyticsConnectorImpl.class)
      {
        if (instance == null)
        {
          Bundle bundle = new Bundle(1);
          // The subscription and the dataCollectionDefaultEnabled entry are added only when
          // app.isDefaultApp() holds. Otherwise the bundle stays empty.
          if (app.isDefaultApp())
          {
            // Forward later changes of the data collection flag to the measurement instance.
            subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
              boolean enabled = event.getPayload().enabled;
              // Instance creation holds this same class lock. The handler therefore waits until
              // instance has been assigned before it reads instance.
              synchronized (AnalyticsConnectorImpl.class)
              {
                AppMeasurement measurement = ((AnalyticsConnectorImpl) instance).appMeasurement;
                if (measurement.usesDelegate) {
                  measurement.delegate.setDataCollectionEnabled(enabled);
                } else {
                  measurement.service.getFlag().setDataCollectionEnabled(enabled);
                }
              }
            });
            bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
          }
          instance = new AnalyticsConnectorImpl(AppMeasurement.getInstance(context, bundle));
        }
      }
    }
    return instance;
  }
}
