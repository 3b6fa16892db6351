/*
 * Checks that getStoreLink turns a known identifier type and its value into a label and URL pair,
 * for an ISBN and a German Amazon item, and gives null for an unknown type.
 */
package com.velnora.eric.calibrebox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J35: an identifier gives the link's label and URL; an unknown one gives none. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreUrlsTest {

    @Test
    public void identifiersToLinks() {
        Pair<String, String> isbn = StoreUrls.getStoreLink("isbn", "9780000000002");
        assertEquals("ISBN: 9780000000002", isbn.first);
        assertEquals("http://www.worldcat.org/isbn/9780000000002", isbn.second);

        Pair<String, String> amazon = StoreUrls.getStoreLink("amazon_de", "B000000001");
        assertEquals("Amazon.de", amazon.first);
        assertEquals("http://www.amazon.de/dp/B000000001", amazon.second);

        // An unknown type gives null, not a pair with empty fields.
        assertNull(StoreUrls.getStoreLink("nosuchstore", "42"));
    }
}
