/*
 * Handles the broadcast that reports the outcome of sending an SMS, using its result code plus the
 * message UUID, body, time and optional provider URI from the intent. On success it marks the
 * message SENT. A background task then recovers the provider row ID, either from the URI or by
 * searching the Sent folder, links it as the external ID, releases one OutgoingSmsObserver lock
 * for the body and marks the outbox row sent. On the four handled failure codes it marks the
 * message SEND_FAILED and flags the provider row, or the first outbox row, as failed.
 */
package com.gallerex.messenger.receivers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.service.OutgoingSmsObserver;
import com.gallerex.messenger.service.SmsMmsListenerService;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.media.AudioPlayer;

/**
 * <p>A BroadcastReceiver which hits after an SMS message has been sent.</p> 
 */
public class SmsSentReceiver extends MessageStatusReceiver
{
	static final String TAG = SmsSentReceiver.class.getSimpleName();
	
	@Override public void onReceive(final Context context, final Intent intent)
	{
        final String messageBody = intent.getStringExtra("message_body");

        // Stays null when the message_uri extra is empty or cannot be parsed; both the ID recovery
        // and the failure branch test for this.
        Uri uri = null;

        try
        {
            Uri intentUri = Uri.parse(intent.getStringExtra("message_uri"));

            if (!intentUri.toString().equals(""))
                uri = intentUri;
        }
        catch (Exception e) { /* no usable message URI */ }

        final String messageId = intent.getStringExtra(IntentConsts.messageUuid);
        final long   messageTime = intent.getLongExtra("message_time", 0);
		// This is the result code carried by this broadcast, such as Activity.RESULT_OK or an
		// SmsManager error code. Any other code matches no case, and nothing is done.
		final int    code = getResultCode();
		
		Logger.debug(TAG, "#" + messageId + ": SMS sent | " + Thread.currentThread().getName());

		switch (code)
		{
		case Activity.RESULT_OK:
			if (Settings.SENT_SOUND.isEnabled())
                AudioPlayer.getInstance().playSound("messageSent");

			
			updateDeliveryStatus(messageId, MessageDeliveryStatus.SENT);
			InviService.logDeliveryStatus("102_MessageSent",
					MessageDeliveryStatus.SENT, messageTime, null,
					false, ChannelType.SMS, null);
			
			// spawn a thread that can read from the Sent folder for this message's ID
            new AsyncTask<Uri, Void, Void>()
            {
                // Returns true only when a positive provider ID was found and the follow-up work
                // was queued. A zero ID or any exception returns false, so doInBackground tries
                // again.
                private boolean recoverSentId(final Uri uri)
                {
                    Logger.debug(TAG, "#" + messageId + ": SMS ID recovery | " + Thread.currentThread().getName());
                    
                    try
                    {
                        long sentMessageId = 0;
                        if (uri != null)
                            sentMessageId = Long.valueOf(uri.getPathSegments().get(0));

                        // Reads the same extra as messageTime above; it bounds the Sent folder
                        // search.
                        final long sentMessageTime = intent.getLongExtra("message_time", 0);
                        // A null URI leaves the ID at 0, which triggers the body-and-time search;
                        // that search blocks for about 3 seconds when both of its queries miss.
                        if (sentMessageId == 0)
                        {
                            sentMessageId = findSentMessageId(context, messageBody, sentMessageTime);
                        }

                        if (sentMessageId > 0)
                        {
                            Logger.debug(TAG, "#" + messageId + ": SMS ID recovered: " + sentMessageId + " | " + Thread.currentThread().getName());

                            setExternalId(messageId, sentMessageId); // asynchronous
                            
                            // release one lock held on this message body
                            OutgoingSmsObserver outgoingSmsObserver = SmsMmsListenerService.getInstance().getOutgoingSmsObserver();
                            // lockCounts holds a count per message body, and a missing entry means
                            // there is nothing to release. For example, a count of 3 becomes 2,
                            // while a count of 1 removes the entry.
                            Integer lockCount = outgoingSmsObserver.lockCounts.get(messageBody);
                            if (lockCount != null)
                            {
                                if (lockCount.intValue() == 1)
                                {
                                    Logger.debug(SmsMmsListenerService.getTag(),
                                            "Marked as finished message with body '" + messageBody + "'");
                                    outgoingSmsObserver.lockCounts.remove(messageBody);
                                }
                                else
                                {
                                    Logger.debug(SmsMmsListenerService.getTag(),
                                            "Marked as finished message with body '" + messageBody
                                            + "' (remaining lock count: " + (lockCount.intValue() - 1) + ")");
                                    outgoingSmsObserver.lockCounts.put(messageBody, lockCount.intValue() - 1);
                                }
                            }
                            
                            // Flags the recovered row as sent and read through the outbox URI,
                            // keyed by its _id.
                            final ContentValues values = new ContentValues();
                            values.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
                            values.put("read", 1);

                            updateOutboxValues(context, sentMessageId, values);
                            
                            return true;
                        }
                    }
                    catch (final Exception e)
                    {
                        Logger.error(TAG, "Unable to extract sent SMS ID", e);
                    }
                    
                    return false;
                }
                
                @Override protected Void doInBackground(final Uri... uris)
                {
                    // one immediate attempt, then two retries after 1.5s and 3s
                    for (int i = 0; i <= 2; i++)
                    {
                        if (i > 0)
                        {
                            try
                            {
                                // The wait grows with each attempt: i = 1 waits 1500 ms and i = 2
                                // waits 3000 ms. An interruption is printed, and the attempt still
                                // runs.
                                Thread.sleep(1500 * i);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        
                        if (recoverSentId(uris[0])) // on success, stop retrying
                            break;
                    }
                    
                    return null;
                }
            }.execute(new Uri[] { uri });
            
			break;
		// These four SmsManager errors share one path, and each is turned into a reason string for
		// the delivery log.
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		case SmsManager.RESULT_ERROR_NO_SERVICE:
		case SmsManager.RESULT_ERROR_NULL_PDU:
		case SmsManager.RESULT_ERROR_RADIO_OFF:
		{
			String deliveryStateReason = null;
			
			if (code == SmsManager.RESULT_ERROR_NO_SERVICE)
				deliveryStateReason = "SMS_NO_SERVICE";
			else if (code == SmsManager.RESULT_ERROR_GENERIC_FAILURE)
				deliveryStateReason = "SMS_GENERIC_FAILURE";
			else if (code == SmsManager.RESULT_ERROR_NULL_PDU)
				deliveryStateReason = "SMS_NULL_PDU";
			else if (code == SmsManager.RESULT_ERROR_RADIO_OFF)
				deliveryStateReason = "SMS_RADIO_OFF";
			
			updateDeliveryStatus(messageId, MessageDeliveryStatus.SEND_FAILED);
			InviService.logDeliveryStatus("102_MessageSent",
					MessageDeliveryStatus.SEND_FAILED, messageTime, null,
					false, ChannelType.SMS, deliveryStateReason);
			
			// When there is a URI, that exact provider row is marked failed, and the result code
			// is stored as error_code.
			if (uri != null)
			{
				final ContentValues values = new ContentValues();
				values.put("type", Telephony.Sms.MESSAGE_TYPE_FAILED);
				values.put("read", 1);
				values.put("error_code", getResultCode());
				context.getContentResolver().update(uri, values, null, null);
			}
			else
			{
				// without a message URI, mark the first outbox message as failed
				Cursor outboxCursor = null;
				// The query has no selection or sort order, so the provider decides which row
				// comes first.
				outboxCursor = context.getContentResolver().query(Uri.parse("content://sms/outbox"), null, null, null, null);

				if (outboxCursor != null)
				{
					if (outboxCursor.moveToFirst())
					{
						// The _id text is placed straight into the selection, for example
						// "_id=42".
						final String messageOutboxId = outboxCursor.getString(outboxCursor.getColumnIndex("_id"));

						final ContentValues values = new ContentValues();
						values.put("type", Telephony.Sms.MESSAGE_TYPE_FAILED);
						values.put("read", 1);
						values.put("error_code", getResultCode());
						context.getContentResolver().update(Uri.parse("content://sms/outbox"), values, "_id="+messageOutboxId, null);
					}

					// The cursor is closed whether or not a row was found.
					outboxCursor.close();
				}
			}

			break;
		}
		}
	}
    
    /**
     * Looks in the Sent folder for the newest row, meaning the one with the highest _id, whose
     * body matches exactly and whose date is above time / 1000; for example, time 12345 gives the
     * bound "12". Returns that _id, or 0 when neither query finds one. A query that returns null
     * counts as a miss.
     */
    static long findSentMessageId(final Context context, final String messageBody, final long time)
    {
        Cursor sentMessagesCursor;
        long sentMessageId = 0;
        
        // try twice, waiting 1.5s after each miss
        for (int i = 0; i < 2; i++)
        {
            sentMessagesCursor = null;

            try
            {
                sentMessagesCursor = context.getContentResolver().query(
                    Uri.parse("content://sms/sent"),
                    null,
                    "body=? AND date>?",
                    new String[] { messageBody, String.valueOf(time / 1000) },
                    "_id DESC LIMIT 1"
                );

                if (sentMessagesCursor != null && sentMessagesCursor.moveToFirst())
                {
                    sentMessageId = sentMessagesCursor.getLong(sentMessagesCursor.getColumnIndex("_id"));
                    // A hit leaves the loop at once and skips the wait.
                    break;
                }

                Thread.sleep(1500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Runs on every pass, so each attempt's cursor is closed before the next query.
                if (sentMessagesCursor != null && !sentMessagesCursor.isClosed())
                    sentMessagesCursor.close();
            }
        }

        return sentMessageId;
    }
}
