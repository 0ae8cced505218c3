/*
 * Handles the progress broadcast for an outgoing MMS, keyed by the app message UUID in the intent.
 * At progress 100 it plays the sent sound if enabled, records SENT, logs the event and links the
 * provider MMS ID parsed from message_uri. At progress -2 it records SEND_FAILED with a failure
 * cause. Any other progress value is ignored.
 */
package com.gallerex.messenger.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.media.AudioPlayer;
import com.gallerex.messenger.utils.media.ContentType;

/**
 * <p>A BroadcastReceiver which hits after an MMS message has been sent.</p>
 */
public class MmsSentReceiver extends MessageStatusReceiver
{
	private static final String TAG = MmsSentReceiver.class.getSimpleName();

	@Override public void onReceive(final Context context, final Intent data)
	{
		// gather parameters from intent
		final String messageId	= data.getStringExtra(IntentConsts.messageUuid);
		final String messageType = data.getStringExtra("message_type");
		// Defaults to 0 when the extra is absent; the value is only passed on to the delivery log.
		final long   messageTime = data.getLongExtra("message_time", 0);
		final int	 progress	  = data.getIntExtra("progress", 0);

        // thread execution info for debugging
        Logger.debug(TAG, "#" + messageId + ": MMS sent | " + Thread.currentThread().getName());

		// handle parameters based on progress value
		if (progress == 100)
		{
			if (Settings.SENT_SOUND.isEnabled())
                AudioPlayer.getInstance().playSound("messageSent");		
			
			updateDeliveryStatus(messageId, MessageDeliveryStatus.SENT);
			InviService.logDeliveryStatus("102_MessageSent",
					MessageDeliveryStatus.SENT, messageTime,
					ContentType.fromName(messageType),
					false, ChannelType.MMS, null);

			String messageUri = data.getStringExtra("message_uri");
			if (messageUri != null)
			{
				Logger.debug(TAG, "Linking the MMS " + messageUri + " to the invi message");

	            try
	            {
	            	// save the MMS id of the sent message
	            	final Uri uri = Uri.parse(messageUri);
	                final long externalId = Long.valueOf(uri.getPathSegments().get(1));
	                Logger.debug(TAG, "#" + messageId + ": Associating MMS ID " + externalId + " | " + Thread.currentThread().getName());
	                setExternalId(messageId, externalId);
	            }
	            catch (final Exception e)
	            {
	                Logger.error(TAG, "An exception occurred while retrieving MMS ID from Intent", e);
	            }
			}
		}
		else if (progress == -2)
		{	// abort
			// A value of -1 means no failure code was supplied. With failure 5 the cause becomes
			// MMS_PROGRESS_ABORT_5; otherwise it stays MMS_PROGRESS_ABORT.
			final long failure = data.getLongExtra("message_failure", -1);

			String failureCause = "MMS_PROGRESS_ABORT";
			if (failure != -1)
				failureCause += "_" + failure;

			Logger.debug(TAG, "invi message #" + messageId + " failed to be sent as MMS");

			updateDeliveryStatus(messageId, MessageDeliveryStatus.SEND_FAILED);

			InviService.logDeliveryStatus("102_MessageSent", MessageDeliveryStatus.SEND_FAILED, messageTime,
					ContentType.fromName(messageType), false, ChannelType.MMS, failureCause);
		}
	}
}
