package com.google.firebase.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.FirebaseApp;
import com.google.firebase.a.d;
import com.google.firebase.analytics.connector.b_2;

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
        m container = new m(Runnable::run, Collections.emptyList());
        d subscriber = container.a(d.class);

        Object connector = b_2.a(app, context, subscriber);
        assertSame(connector, b_2.a(app, context, subscriber));
        AppMeasurement measurement = AppMeasurement.a(context, new Bundle());
        assertTrue(measurement.isDataCollectionEnabled());

        container.a(o.class).a.add(new com.google.firebase.a.a_2<>(com.google.firebase.a_2.class, new com.google.firebase.a_2(false)));
        container.a(false);
        assertFalse(measurement.isDataCollectionEnabled());
    }
}
