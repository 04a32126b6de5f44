/*
 * Checks that contacts go to the PC once the phone is linked with scanIsCall "true". The Contacts
 * provider is registered under the contacts authority and serves count generated rows, but only
 * when READ_CONTACTS is granted. page() waits for the next SITEDC05 line and returns its array.
 * The tests count pages and rows, and use null timeouts to show that nothing more is sent.
 */
package com.eltetia.dynaConnect.link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.TestReset;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Rule
    public final TestReset reset = new TestReset();

    private LinkedPhone phone;

    /** The contacts provider: count phone rows, readable only with READ_CONTACTS as on a device. */
    public static class Contacts extends LinkedPhone.QueryProvider {
        /**
         * Static so each test sets the row count before the provider is queried.
         */
        static int count;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Refuses to answer without the permission, so the later-grant test sees a failure at
            // start instead of an empty list.
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("READ_CONTACTS");
            }
            // addRow needs exactly as many values as the projection has columns, so this serves a
            // two-column projection with name first and number second.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < count; i++) {
                cursor.addRow(new Object[]{"Name " + i, "555" + i});
            }
            return cursor;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Registered before the phone links, so the app's contact queries reach this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        phone = new LinkedPhone();
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /** The next SITEDC05 page the PC got, or null within ms. */
    private JsonArray page(long ms) throws InterruptedException {
        // 14 is the length of "SITE SITEDC05 "; the rest is a JSON string whose content is itself
        // a JSON array, hence the two parses.
        String line = phone.pc.await("SITE SITEDC05 ", ms);
        return line == null ? null
                : JsonParser.parseString(JsonParser.parseString(line.substring(14)).getAsString()).getAsJsonArray();
    }

    /** scanIsCall "true" with READ_CONTACTS granted: once linked, 650 contacts go as pages of 300, 300 and 50. */
    @Test
    public void contactsGoToPcInPagesOf300() throws Exception {
        // 650 rows split as 300 + 300 + 50.
        Contacts.count = 650;
        shadowOf(DynaApp.getApp()).grantPermissions(Manifest.permission.READ_CONTACTS);
        phone.scanAndLink("true");
        JsonArray first = page(5000);
        assertEquals(300, first.size());
        assertEquals("Name 0", first.get(0).getAsJsonObject().get("Name").getAsString());
        assertEquals("5550", first.get(0).getAsJsonObject().get("Phone").getAsString());
        assertEquals(300, page(5000).size());
        JsonArray last = page(5000);
        assertEquals(50, last.size());
        assertEquals("Name 649", last.get(49).getAsJsonObject().get("Name").getAsString());
        // No fourth page arrives within 300 ms.
        assertNull(page(300));
    }

    /** Without the grant at start nothing is read; MainActivity's timer sends the contacts once the grant comes. */
    @Test
    public void contactsFollowALaterGrant() throws Exception {
        Contacts.count = 2;
        phone.scanAndLink("true");
        // Without the grant, no page is sent within 500 ms.
        assertNull(page(500));
        shadowOf(DynaApp.getApp()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals(2, page(5000).size());
        // After the one send, nothing more comes within 2.5 s, so the timer does not send the
        // contacts again.
        assertNull(page(2500));
    }
}
