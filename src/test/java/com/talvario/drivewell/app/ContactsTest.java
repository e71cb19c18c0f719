package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.SimpleContacts;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    final AppHarness h = new AppHarness();

    /**
     * The phone's address book: its e-mail and phone rows (contact id, name, mimetype, data), by name.
     */
    public static class PhoneContacts extends ContentProvider {
        static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        static final Object[][] ROWS = {
                {1, "Ann Able", EMAIL, "ann@example.com"},
                {1, "Ann Able", PHONE, "555-0101"},
                {2, "Bob Baker", PHONE, "555-0102"},
                {3, "Cy Coworker", EMAIL, "cy@work.example"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                if (!Arrays.asList(selectionArgs).contains(row[2])) {
                    continue;
                }
                Map<String, Object> values = new HashMap<>();
                values.put(ContactsContract.Data.CONTACT_ID, row[0]);
                values.put(ContactsContract.Data.DISPLAY_NAME, row[1]);
                values.put(ContactsContract.Data.MIMETYPE, row[2]);
                values.put(ContactsContract.Data.DATA1, row[3]);
                values.put(ContactsContract.Data.DATA2, row[2] == PHONE ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE : 0);
                values.put(ContactsContract.Data.LOOKUP_KEY, "lookup-" + row[0]);
                Object[] line = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    line[i] = values.get(projection[i]);
                }
                cursor.addRow(line);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        h.close();
        AppServer.stop();
    }

    @Test
    public void theModelLoadsTheContactsWithAnEmailOrAPhoneLeavingOutTheIgnoredAddresses() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneContacts.class).create(info);
        h.start();

        final SimpleContacts[] loaded = new SimpleContacts[1];
        ((AppModel) h.model()).getContactsManager().loadContacts(true, true, "@work.example", new Callback<SimpleContacts>() {
            @Override
            public void post(SimpleContacts result) {
                loaded[0] = result;
            }
        });
        AppHarness.await("the contacts", () -> loaded[0] != null);
        assertEquals(2, loaded[0].contacts.size());
        assertEquals("Ann Able", loaded[0].contacts.get(0).name);
        assertEquals(Arrays.asList("ann@example.com"), loaded[0].contacts.get(0).emails);
        assertEquals("555-0101", loaded[0].contacts.get(0).phoneNumbers.get(0).number);
        assertEquals("Bob Baker", loaded[0].contacts.get(1).name);
        assertTrue(loaded[0].contacts.get(1).emails.isEmpty());
    }
}
