// Stands in for the device's SMS/MMS store (the telephony provider behind content://sms,
// content://mms and content://mms-sms), which Robolectric lacks. One provider answers for the three
// authorities ("sms;mms;mms-sms") over one database laid out like the platform's: sms, pdu (MMS),
// part, addr, threads and canonical_addresses. It files each message in the conversation of its
// address, keeps the conversations' date, count and snippet, stores MMS part data in files, and
// tells the observers of the store of every change.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TelephonyProvider extends ContentProvider {

    /** The boxes by their name in the URIs: a message's "type" (SMS) or "msg_box" (MMS). */
    private static final List<String> BOXES = Arrays.asList("all", "inbox", "sent", "draft", "outbox", "failed", "queued");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                + " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, creator TEXT)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                + " msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, m_type INTEGER,"
                + " m_size INTEGER, tr_id TEXT, st INTEGER, seen INTEGER DEFAULT 0, locked INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
                + " chset INTEGER, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
        // column 3 is recipient_ids, as on the device (the code reads it by position)
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
                + " recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0,"
                + " type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        return true;
    }

    /** Which table and rows a URI names: {table, selection}, the selection null for all rows. */
    private static String[] target(Uri uri) {
        final List<String> s = uri.getPathSegments();
        final String authority = uri.getAuthority();
        final String first = s.isEmpty() ? "" : s.get(0);
        final boolean sms = "sms".equals(authority);
        if (sms || "mms".equals(authority)) {
            final String table = sms ? "sms" : "pdu";
            final String box = sms ? "type" : "msg_box";
            if (!sms && first.equals("part")) {
                return new String[] {"part", s.size() > 1 ? "_id=" + Long.parseLong(s.get(1)) : null};
            }
            if (!sms && s.size() == 2 && (s.get(1).equals("part") || s.get(1).equals("addr"))) {
                return new String[] {s.get(1), (s.get(1).equals("part") ? "mid=" : "msg_id=") + Long.parseLong(first)};
            }
            if (s.isEmpty()) {
                return new String[] {table, null};
            }
            if (BOXES.contains(first)) {
                return new String[] {table, s.size() > 1 ? "_id=" + Long.parseLong(s.get(1))
                        : first.equals("all") ? null : box + "=" + BOXES.indexOf(first)};
            }
            return new String[] {table, "_id=" + Long.parseLong(first)};
        }
        if (first.equals("conversations")) {
            return s.size() > 1 ? new String[] {"sms", "thread_id=" + Long.parseLong(s.get(1))} : new String[] {"threads", null};
        }
        if (first.equals("canonical-addresses")) {
            return new String[] {"canonical_addresses", null};
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String and(String a, String b) {
        return a == null ? b : b == null ? a : "(" + a + ") AND (" + b + ")";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("threadID".equals(uri.getLastPathSegment())) {
            final MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {threadOf(uri.getQueryParameters("recipient"))});
            return cursor;
        }
        final String[] t = target(uri);
        // a box of the SMS store lists its own messages; an update or delete goes by the selection
        return db.query(t[0], projection, and(t[1], selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        final String[] t = target(uri);
        values = new ContentValues(values);
        final String authority = uri.getAuthority();
        if (t[0].equals("part") || t[0].equals("addr")) {
            values.put(t[0].equals("part") ? "mid" : "msg_id", Long.parseLong(uri.getPathSegments().get(0)));
        } else {
            final String box = t[0].equals("sms") ? "type" : "msg_box";
            final int index = BOXES.indexOf(uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0));
            if (index > 0) {
                values.put(box, index);
            } else if (!values.containsKey(box)) {
                values.put(box, 1);
            }
            if (t[0].equals("sms")) {
                if (!values.containsKey("date")) {
                    values.put("date", System.currentTimeMillis());
                }
                if (values.getAsLong("thread_id") == null || values.getAsLong("thread_id") <= 0) {
                    values.put("thread_id", threadOf(Collections.singletonList(values.getAsString("address"))));
                }
            }
        }
        final long id = insertAnyColumns(t[0], values);
        if (t[0].equals("part")) {
            final ContentValues data = new ContentValues();
            data.put("_data", new File(getContext().getCacheDir(), "mms-part-" + id).getAbsolutePath());
            db.update("part", data, "_id=" + id, null);
        }
        if (t[0].equals("sms") || t[0].equals("pdu")) {
            touchThread(values.getAsLong("thread_id"));
        }
        changed();
        return Uri.parse("content://" + authority + "/" + (t[0].equals("part") ? "part/" : "")
                + (t[0].equals("addr") ? uri.getPathSegments().get(0) + "/addr/" : "") + id);
    }

    /** Inserts a row; columns the table lacks (the MMS store has many) are added first. */
    private long insertAnyColumns(String table, ContentValues values) {
        final List<String> columns = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            columns.addAll(Arrays.asList(cursor.getColumnNames()));
        }
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
        return db.insertOrThrow(table, null, values);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final String[] t = target(uri);
        final boolean box = !uri.getPathSegments().isEmpty() && BOXES.contains(uri.getPathSegments().get(0))
                && uri.getPathSegments().size() == 1;
        final int count = db.update(t[0], values, box ? selection : and(t[1], selection), selectionArgs);
        changed();
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        final String[] t = target(uri);
        final int count = db.delete(t[0], and(t[1], selection), selectionArgs);
        changed();
        return count;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final String path;
        try (Cursor cursor = db.query("part", new String[] {"_data"}, target(uri)[1], null, null, null, null)) {
            if (!cursor.moveToFirst() || cursor.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            path = cursor.getString(0);
        }
        final File file = new File(path);
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The conversation of these addresses, made with their canonical addresses when missing. */
    private long threadOf(List<String> addresses) {
        final List<Long> ids = new ArrayList<>();
        for (String address : addresses) {
            long id = -1;
            try (Cursor cursor = db.query("canonical_addresses", new String[] {"_id", "address"}, null, null, null, null, null)) {
                while (id < 0 && cursor.moveToNext()) {
                    if (address.equals(cursor.getString(1)) || PhoneNumberUtils.compare(address, cursor.getString(1))) {
                        id = cursor.getLong(0);
                    }
                }
            }
            if (id < 0) {
                final ContentValues values = new ContentValues();
                values.put("address", address);
                id = db.insert("canonical_addresses", null, values);
            }
            ids.add(id);
        }
        Collections.sort(ids);
        final StringBuilder recipients = new StringBuilder();
        for (Long id : ids) {
            recipients.append(recipients.length() > 0 ? " " : "").append(id);
        }
        try (Cursor cursor = db.query("threads", new String[] {"_id"}, "recipient_ids=?", new String[] {recipients.toString()},
                null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        final ContentValues values = new ContentValues();
        values.put("recipient_ids", recipients.toString());
        values.put("date", System.currentTimeMillis());
        return db.insert("threads", null, values);
    }

    /** A conversation's date, message count and snippet after a new message (MMS dates are in seconds). */
    private void touchThread(Long threadId) {
        if (threadId == null) {
            return;
        }
        final String id = String.valueOf(threadId);
        db.execSQL("UPDATE threads SET message_count = (SELECT COUNT(*) FROM sms WHERE thread_id=?) + (SELECT COUNT(*) FROM pdu WHERE thread_id=?),"
                + " date = MAX(COALESCE((SELECT MAX(date) FROM sms WHERE thread_id=?), 0), COALESCE((SELECT MAX(date) * 1000 FROM pdu WHERE thread_id=?), 0)),"
                + " snippet = (SELECT body FROM sms WHERE thread_id=? ORDER BY date DESC LIMIT 1) WHERE _id=?",
                new Object[] {id, id, id, id, id, id});
    }

    /** Tells the store's observers, as the device does for every change. */
    private void changed() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://sms"), null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms"), null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
    }
}
