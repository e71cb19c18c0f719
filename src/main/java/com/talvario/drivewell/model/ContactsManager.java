/*
 * Loads the device's contacts on a background thread, groups their email and phone rows into
 * SimpleContact entries, and publishes the result. loadContacts starts one LoadContactsTask per
 * call. The task queries the contacts provider and walks the rows sorted by name and contact ID,
 * buffering each contact's data. addContact turns each finished buffer into a contact and empties
 * it. The finished SimpleContacts is stored in mContacts under the manager's lock, which onPause
 * also takes to clear it, and is then posted to the event bus and the optional callback.
 */
package com.talvario.drivewell.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Patterns;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.PhoneNumber;
import com.talvario.drivewell.model.types.SimpleContact;
import com.talvario.drivewell.model.types.SimpleContacts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactsManager extends AbstractManager {
    private static final String TAG = "ContactsManager";
    /**
     * Used by the single-kind queries; Phone.NUMBER and Email.DATA both name the data1 column, so
     * the run reads the address or number through the Phone.NUMBER index whichever URI is queried.
     */
    static final String[] PROJECTION = new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.Data.DATA7};
    /**
     * Holds the result of the last finished load; the worker sets it and onPause clears it, both
     * under this manager's lock.
     */
    SimpleContacts mContacts = null;
    final int MAX_CONTACTS = 5000;
    int columnIndexRowId = -1, columnIndexLookupKey = -1, columnIndexName = -1, mColumnEmailData = -1;


    ContactsManager(Model model) {
        super(model);
    }

    public void loadContacts(boolean includeEmail, boolean includePhone, String ignore) {
        loadContacts(includeEmail, includePhone, ignore, null);
    }

    /**
     * Each call starts its own thread with no coordination, so overlapping loads all publish, and
     * whichever finishes last is left in mContacts.
     */
    public void loadContacts(boolean includeEmail, boolean includePhone, String ignore, Callback<SimpleContacts> callback) {
        new Thread(new LoadContactsTask(includeEmail, includePhone, ignore, callback)).start();
    }

    /**
     * Compares by exact string equality, so one number written two ways, such as with and without
     * spaces, is kept twice.
     */
    private static boolean containsNumber(List<PhoneNumber> numbers, String number) {
        for (PhoneNumber n : numbers) {
            if (n.number.equals(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only drops the cached result; a load still running sets mContacts again when it finishes.
     */
    void onPause() {
        synchronized (this) {
            mContacts = null;
        }
    }

    /**
     * Projection for the combined query over Data rows; DATA2 is the column that the run reads
     * through Phone.TYPE.
     */
    String[] projection = new String[]{
        ContactsContract.Data.MIMETYPE,
        ContactsContract.Data.CONTACT_ID,
        ContactsContract.Data.DISPLAY_NAME,
        ContactsContract.Contacts.Data.DATA1,
        ContactsContract.Contacts.Data.DATA2,
        ContactsContract.Contacts.Data.DATA7,
        ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
    };

    /**
     * Limits the combined Data query to email and phone rows; the two placeholders are filled from
     * selectionArgs in order.
     */
    String selection = ContactsContract.Data.MIMETYPE + " in (?, ?)";
    String[] selectionArgs = {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

    class LoadContactsTask implements Runnable {
        final boolean isEmailEnabled, isPhoneEnabled;
        final String ignore;
        final Callback<SimpleContacts> callback;

        LoadContactsTask(boolean isEmailEnabled,
                         boolean isPhoneEnabled,
                         String ignore,
                         Callback<SimpleContacts> callback) {
            this.isEmailEnabled = isEmailEnabled;
            this.isPhoneEnabled = isPhoneEnabled;
            this.ignore = ignore;
            this.callback = callback;
        }

        public void run() {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            ContentResolver cr = mModel.getContext().getContentResolver();
            Cursor cursor = null;


            // Email only uses the Email URI and phone only uses the Phone URI, and both of these
            // also drop rows with a null or empty display name. Both enabled, or both disabled,
            // falls to the Data URI filtered by MIME type with no name filter.
            if (isEmailEnabled && !isPhoneEnabled) {
                cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION,
                        "((" + ContactsContract.Data.DISPLAY_NAME + " NOTNULL) AND ("
                                + ContactsContract.Data.DISPLAY_NAME + " != '' ))",
                        null, ContactsContract.Data.DISPLAY_NAME + ", " + ContactsContract.Data.CONTACT_ID);
            } else if (!isEmailEnabled && isPhoneEnabled) {
                cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
                        "((" + ContactsContract.Data.DISPLAY_NAME + " NOTNULL) AND ("
                                + ContactsContract.Data.DISPLAY_NAME + " != '' ))",
                        null, ContactsContract.Data.DISPLAY_NAME + ", " + ContactsContract.Data.CONTACT_ID);
            } else {
                cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, ContactsContract.Data.DISPLAY_NAME + ", " + ContactsContract.Data.CONTACT_ID);
            }

            // Spans the whole run, so an address already given to one contact is not added to any
            // later contact, while phone numbers are de-duplicated only within one contact.
            HashSet<String> emailSet = new HashSet<String>();

            SimpleContacts simpleContacts = new SimpleContacts();

            // A null cursor skips the loop, and an empty SimpleContacts is still stored and
            // posted.
            if (cursor != null) {
                try {
                    int iRowId = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                    int iName = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                    int iData0 = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                    int iPhoneType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    int iData7 = cursor.getColumnIndex(ContactsContract.Contacts.Data.DATA7);

                    int iLookupKey = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);

                    List<String> emailData = new ArrayList<String>();
                    List<PhoneNumber> pd = new ArrayList<PhoneNumber>();
                    // lastRowId starts at -1 so the first row does not flush an empty contact.
                    int rowId, lastRowId = -1;
                    String str = "";
                    String fullname = "";
                    String lookupKey = "";
                    String data7 = "";
                    int phoneType = -1;
                    boolean isEmail, isData1;

                    // Rows are sorted by display name, then CONTACT_ID, so one contact's rows are
                    // adjacent even when two contacts share a name; a contact is emitted each time
                    // CONTACT_ID changes.
                    while (cursor.moveToNext()) {
                        rowId = cursor.getInt(iRowId);

                        // data1 holds the email address or the phone number
                        str = cursor.getString(iData0);
                        String rowData7 = cursor.getString(iData7);

                        // is it an email or phone?
                        isEmail = false;
                        isData1 = false;

                        // A null value leaves both flags false, so the row adds nothing.
                        if (str != null) {
                            isEmail = Patterns.EMAIL_ADDRESS.matcher(str).matches();
                            isData1 = Patterns.PHONE.matcher(str).matches();
                        }

                        phoneType = cursor.getInt(iPhoneType);

                        String rowLookupKey = cursor.getString(iLookupKey);
                        String userName = cursor.getString(iName);

                        // a new contact starts, so flush the collected data of the previous one
                        if (lastRowId != rowId && lastRowId != -1) {
                            // The flush runs before fullname, lookupKey and data7 are overwritten,
                            // so the flushed contact keeps its own values. For CONTACT_ID rows 7,
                            // 7, 9, the third row adds contact 7 with row two's name and then
                            // switches the fields to contact 9.
                            addContact(emailData, pd, isEmailEnabled, isPhoneEnabled, fullname, lookupKey, data7, simpleContacts);
                        }
                        // Each row overwrites these values, so a contact takes its name, lookup
                        // key and DATA7 from its last row.
                        lastRowId = rowId;
                        lookupKey = rowLookupKey;
                        fullname = userName;
                        data7 = rowData7;

                        // A row with null data still opens a contact and sets its name, so a
                        // contact whose rows are all null is still flushed, and addContact then
                        // drops it.
                        if (str == null)
                            continue;

                        // skip the data if it is empty or address is "blocked"
                        if (str.replace(" ", "").length() != 0 && (ignore == null || !str.contains(ignore))) {
                            // if this is an email and it isn't a dup and it is not in the global list
                            if (isEmail && !emailData.contains(str)) {
                                if (!emailSet.contains(str)) {
                                    // add it to the list and the global dup list
                                    emailData.add(str);
                                    emailSet.add(str);
                                }
                            } else if (isData1 && !containsNumber(pd, str)) {
                                // Reached only when the row is not a new email for this contact;
                                // each number keeps the type read from its own row.
                                PhoneNumber phoneNumber = new PhoneNumber(str, phoneType);
                                pd.add(phoneNumber);
                            }
                        }
                    }
                    // Flushes the last contact. On an empty cursor both buffers are empty, so
                    // addContact adds nothing.
                    addContact(emailData, pd, isEmailEnabled, isPhoneEnabled, fullname, lookupKey, data7, simpleContacts);
                } finally {
                    // Closing in finally releases the cursor even when a getter throws partway
                    // through.
                    cursor.close();
                }
            }

            // Same lock as onPause, so a clear and a publish never interleave.
            synchronized(ContactsManager.this) {
                mContacts = simpleContacts;
            }

            // Both the bus post and callback.post are called from this worker thread.
            BusProvider.getInstance().post(simpleContacts);
            if (callback != null) {
                callback.post(simpleContacts);
            }
        }
    }

    /**
     * Adds a contact only if it has at least one entry, and in email-only mode at least one email,
     * and in phone-only mode at least one number. For example, in email-only mode a contact with
     * two numbers and no email is skipped. The last parameter receives the contact's DATA7 value.
     */
    private void addContact(List<String> emailData, List<PhoneNumber> pd, boolean isEmailEnabled, boolean isPhoneEnabled, String fullname, String lookupKey, String str, SimpleContacts contacts) {
        if (!(emailData.isEmpty() && pd.isEmpty())
                && !((isEmailEnabled && !isPhoneEnabled) && emailData.isEmpty())
                && !((isPhoneEnabled && !isEmailEnabled) && pd.isEmpty())
                && !((isPhoneEnabled && isEmailEnabled) && pd.isEmpty() && emailData.isEmpty())) {
            contacts.add(new SimpleContact(fullname, lookupKey, new ArrayList<String>(emailData), new ArrayList<PhoneNumber>(pd), str));
        }
        // The contact was given copies, so clearing the shared buffers here resets them for the
        // next contact without changing the one just added.
        emailData.clear();
        pd.clear();
    }

}
