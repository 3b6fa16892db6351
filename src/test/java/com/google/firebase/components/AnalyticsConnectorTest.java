/*
 * Checks that the connector is created once per process and that a data-collection change travels
 * from the event bus to the measurement instance. A runtime with no registrars supplies the
 * subscriber, and asking twice with the same arguments must yield the identical connector.
 * Measurement collection starts enabled, a disabling change is queued on the bus, and only the
 * eager initialisation delivers it.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.FirebaseApp;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.analytics.connector.AnalyticsConnectorImpl;
import com.google.firebase.events.Event;
import com.google.firebase.events.Subscriber;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J42: one connector per process; a data-collection flag change on the bus reaches the measurement instance. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsConnectorTest {

    @Test
    public void singleInstanceForwardsFlagChange() {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseApp app = new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, true);
        // Runnable::run runs delivered events on the calling thread, so the change has taken
        // effect by the time initializeEagerComponents returns.
        ComponentRuntime container = new ComponentRuntime(Runnable::run, Collections.emptyList());
        Subscriber subscriber = container.get(Subscriber.class);

        Object connector = AnalyticsConnectorImpl.getInstance(app, context, subscriber);
        assertSame(connector, AnalyticsConnectorImpl.getInstance(app, context, subscriber));
        AppMeasurement measurement = AppMeasurement.getInstance(context, new Bundle());
        assertTrue(measurement.isDataCollectionEnabled());

        // Queued rather than published: until initialisation the measurement setting stays as it
        // was.
        container.get(EventBus.class).pendingEvents.add(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(false)));
        container.initializeEagerComponents(false);
        assertFalse(measurement.isDataCollectionEnabled());
    }
}
