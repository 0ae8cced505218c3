/*
 * Handles SMS status-report broadcasts by parsing the pdu extra into an SmsMessage. Only a status
 * report whose status is STATUS_COMPLETE marks the app message DELIVERED and then updates the
 * matching system outbox row. A missing pdu is only logged as a warning.
 */
package com.gallerex.messenger.receivers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.utils.IntentUtils;
import com.gallerex.messenger.utils.Logger;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>A BroadcastReceiver which hits after an SMS message has been delivered.</p> 
 */
public class SmsDeliveredReceiver extends MessageStatusReceiver
{
	private static final String TAG = SmsDeliveredReceiver.class.getSimpleName();

	@Override public void onReceive(final Context context, final Intent data)
	{
		IntentUtils.describeIntent(data);

		final byte[] pdu = data.getByteArrayExtra("pdu");
		if (pdu != null)
		{
			final SmsMessage sms = SmsMessage.createFromPdu(pdu);

			// Reports with any other status, and PDUs that are not status reports, are ignored
			// without logging.
			if (sms.isStatusReportMessage() && sms.getStatus() == Telephony.Sms.STATUS_COMPLETE)
			{
				final String messageId = data.getStringExtra(IntentConsts.messageUuid);
				
				Logger.debug(TAG, "#" + messageId + ": SMS delivered | " + Thread.currentThread().getName());

				updateDeliveryStatus(messageId, MessageDeliveryStatus.DELIVERED);

		        // Any exception in this block is only logged, and the DELIVERED status queued
		        // above still stands.
		        try
		        {	// update the system SMS provider
		            Uri uri = Uri.parse(data.getStringExtra("message_uri"));

		            if (StringUtils.isNotEmpty(uri.toString()))
		            {
		                final long messageExternalId = Long.valueOf(uri.getPathSegments().get(0));

		                if (messageExternalId > 0)
		                {
		                    final ContentValues values = new ContentValues();
		                    values.put("status", Telephony.Sms.STATUS_COMPLETE);
		                    values.put("read", 1);
		                    // Marks the row as completed and read, and stamps date_sent with the
		                    // current time in milliseconds.
		                    values.put("date_sent", Calendar.getInstance().getTimeInMillis());
		                    
		                    updateOutboxValues(context, messageExternalId, values);
		                }
		            }
		        }
		        catch (final Exception e)
		        {
		            Logger.error(TAG, "Unable to mark SMS as delivered in system database", e);
		        }
			}
		}
		else
			Log.w(TAG, "Received null pdu");
	}
}
