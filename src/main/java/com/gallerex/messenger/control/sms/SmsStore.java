/*
 * Helpers over the system SMS provider: checking whether this app is the default SMS app, writing
 * a received message into the inbox and marking a message read. Both writes go through the
 * application's content resolver on the sms content URI, which on KitKat and later accepts writes
 * only from the default SMS app.
 */
package com.gallerex.messenger.control.sms;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

import com.klinker.android.send_message.Utils;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;

import java.util.Calendar;

public class SmsStore
{
    public static final boolean KITKAT_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    private static final String TAG = SmsStore.class.getSimpleName();

    /**
     * The version check runs first, so the KitKat-only getDefaultSmsPackage is never called on
     * older releases; SuppressLint silences the lint warning this guard covers.
     */
    @SuppressLint ("NewApi")
    public static boolean isDefaultSmsApp()
    {
        // the default SMS package may be null when no SMS app is set
        return KITKAT_OR_LATER && InviApplication.getInstance().getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(InviApplication.getInstance()));
    }

    /**
     * Stores the message as an unread inbox SMS dated now, in the conversation thread found or
     * created for its address; returns the new row's _id, or 0 when nothing was inserted or the
     * row can't be read back.
     */
    public static int insertSms(MessageDescriptor descriptor)
    {
        int id = 0;

        long threadId = Utils.getOrCreateThreadId(InviApplication.getInstance(), descriptor.getAddress());
        Calendar timeStamp = Calendar.getInstance();

        ContentValues values = new ContentValues();

        values.put(Telephony.Sms.ADDRESS, descriptor.getAddress());
        values.put(Telephony.Sms.BODY, descriptor.getText());
        // The date is stored as the string form of the current epoch milliseconds.
        values.put(Telephony.Sms.Inbox.DATE, "" + timeStamp.getTimeInMillis());
        values.put(Telephony.Sms.Inbox.READ, 0);
        values.put(Telephony.Sms.Inbox.TYPE, Telephony.Sms.Inbox.MESSAGE_TYPE_INBOX);
        values.put(Telephony.Sms.Inbox.THREAD_ID, threadId);
        Uri uri = Uri.parse("content://sms/");
        uri = InviApplication.getInstance().getContentResolver().insert(uri, values);

        // No URI or a returned path of "/0" counts as no row inserted, and 0 is returned without
        // querying.
        if (uri == null || uri.getPath().equals("/0"))
        {
            return id;
        }

        Cursor cursor = null;
        try
        {
            // The returned URI points at the new row, so querying it for _id reads back that row;
            // the cursor is closed in finally on every path.
            cursor = InviApplication.getInstance().getContentResolver().query(uri, new String[] {"_id"}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                id = cursor.getInt(0);
                return id;
            }
            else
            {
                Log.w(TAG, "Unable to find the UUID for message " + uri);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Marks a single SMS as read.
     *
     * @param message the message to mark as read
     */
    public static int markAsRead(MessageDescriptor message)
    {

        ContentValues readValues = new ContentValues();
        readValues.put(Telephony.Sms.READ, 1);

        // Matches the row whose _id equals the message's external id and returns the number of
        // rows changed, 0 when none matches.
        return InviApplication.getInstance().getContentResolver().update(Uri.parse("content://sms/"), readValues, "_id = " + message.getExternalId(), null);
    }
}
