// Stands in for the device's contacts store (the provider of ContactsContract, authority
// "com.android.contacts"), which Robolectric lacks. It keeps an address book for the run: raw
// contacts and their data rows (a name, phone numbers), added the way an app adds them (insert a
// raw contact, then its StructuredName and Phone data rows), and answers the query the code makes:
// every phone number with its contact's columns (CommonDataKinds.Phone.CONTENT_URI).
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT = 2;
    private static final int DATA = 3;
    private static final int PHONES = 4;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
    }

    /** A raw contact is its own contact here: its id is the contact id. */
    private static final class Contact {
        final long id;
        String name;
        final List<String> numbers = new ArrayList<>();

        Contact(long id) {
            this.id = id;
        }
    }

    private final Map<Long, Contact> contacts = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        switch (matcher.match(uri)) {
            case RAW_CONTACTS: {
                Contact contact = new Contact(nextId++);
                contacts.put(contact.id, contact);
                return changed(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contact.id));
            }
            case DATA: {
                Contact contact = contacts.get(values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
                if (contact == null)
                    throw new IllegalArgumentException("no raw contact " + values.get(ContactsContract.Data.RAW_CONTACT_ID));
                String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.name = values.getAsString(StructuredName.DISPLAY_NAME);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.numbers.add(values.getAsString(Phone.NUMBER));
                } else {
                    throw new UnsupportedOperationException("data of kind " + mimeType);
                }
                return changed(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contact.id));
            }
            default:
                throw new UnsupportedOperationException("insert into " + uri);
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (matcher.match(uri) != PHONES || selection != null)
            throw new UnsupportedOperationException("query of " + uri + (selection != null ? " where " + selection : ""));
        String[] columns = projection != null ? projection : new String[] {Phone._ID, Phone.CONTACT_ID, Phone.LOOKUP_KEY,
                Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI, Phone.PHOTO_THUMBNAIL_URI};
        MatrixCursor cursor = new MatrixCursor(columns);
        long row = 1;
        for (Contact contact : contacts.values()) {
            for (String number : contact.numbers) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                    values[i] = column(contact, number, row, columns[i]);
                cursor.addRow(values);
                row++;
            }
        }
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    private static Object column(Contact contact, String number, long row, String column) {
        switch (column) {
            case Phone._ID:
                return row;
            case Phone.CONTACT_ID:
            case Phone.RAW_CONTACT_ID:
                return contact.id;
            case Phone.LOOKUP_KEY:
                return "lookup" + contact.id;
            case Phone.DISPLAY_NAME:
                return contact.name;
            case Phone.NUMBER:
                return number;
            case Phone.PHOTO_URI:
            case Phone.PHOTO_THUMBNAIL_URI:
                // No photos are kept.
                return null;
            default:
                throw new UnsupportedOperationException("column " + column);
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != RAW_CONTACT || selection != null)
            throw new UnsupportedOperationException("delete of " + uri);
        int count = contacts.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
        changed(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update of " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return matcher.match(uri) == PHONES ? Phone.CONTENT_TYPE : null;
    }

    /** The store tells its observers of every change under its authority, as the device's does. */
    private Uri changed(Uri uri) {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return uri;
    }
}
