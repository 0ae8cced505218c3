/*
 * Base for the message status receivers. It gives them three helpers that each move their work
 * onto a background AsyncTask, so onReceive returns at once. The helpers link an app message UUID
 * to an external provider ID, record a delivery status in the UI and database, and update a row of
 * the system SMS outbox. The first two are queued on InviService.serialExecutor and the outbox
 * update on InviService.threadPoolExecutor.
 */
package com.gallerex.messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.AsyncTask;

import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.Logger;

/**
 * <p>An abstract Receiver that shares several common features.</p> 
 */
public abstract class MessageStatusReceiver extends BroadcastReceiver
{
	static final String TAG = MessageStatusReceiver.class.getSimpleName();

	/**
	 * Stores externalId on the message with this UUID. A SQLiteConstraintException from the update
	 * is logged and swallowed, so a clash never reaches the caller.
	 */
	final void setExternalId(final String messageId, final long externalId)
	{
        new AsyncTask<Void, Void, Void>()
        {
            @Override protected Void doInBackground(final Void... params)
            {
            	try
                {
                    InviDatabaseHelper.getInstance().updateExternalId(messageId, externalId);
                }
                catch (final SQLiteConstraintException e)
                {
                    Logger.debug(TAG, "Unable to update message #" + messageId + " to external ID " + externalId + " since this external ID was already existing");
                }

                return null;
            }
        }.executeOnExecutor(InviService.serialExecutor, new Void[] { null, null });
	}
	
	/**
	 * Sends the UI event first and then writes the status to the database, both in one background
	 * task.
	 */
	final void updateDeliveryStatus(final String messageId, final MessageDeliveryStatus deliveryStatus)
	{
        new AsyncTask<Void, Void, Void>()
        {
			@Override protected Void doInBackground(final Void... params)
            {
            	UIEvents.sendDeliveryStatus(messageId, deliveryStatus);
				InviDatabaseHelper.getInstance().setDeliveryStatusByUuid(messageId, deliveryStatus);
				return null;
            }
        }.executeOnExecutor(InviService.serialExecutor, new Void[] { null, null });
	}
	
	/**
	 * Applies values to the system outbox row whose _id equals externalId; for example, externalId
	 * 17 gives the selection "_id=17".
	 */
	final void updateOutboxValues(final Context context, final long externalId, final ContentValues values)
	{
		new AsyncTask<ContentValues, Void, Integer>()
		{
			@Override protected Integer doInBackground(final ContentValues... params) {
				return context.getContentResolver().update(Uri.parse("content://sms/outbox"), params[0], "_id="+String.valueOf(externalId), null);
			}
		}.executeOnExecutor(InviService.threadPoolExecutor, values);
	}
}
