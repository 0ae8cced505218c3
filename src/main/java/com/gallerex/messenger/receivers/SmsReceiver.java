package com.gallerex.messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.control.sms.SmsStore;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receives incoming SMS (SMS_RECEIVED while the app runs, SMS_DELIVER as the default SMS app): the
 * parts from one sender are joined into one message, which is stored in its chat, shown and
 * notified like any message the app receives.
 */
public class SmsReceiver extends BroadcastReceiver
{
	private static final String	TAG	= SmsReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		// the default SMS app is given each SMS by SMS_DELIVER too: the SMS_RECEIVED copy is left
		if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()) && SmsStore.isDefaultSmsApp()) return;
		final SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (parts == null || parts.length == 0) return;

		final Map<String, StringBuilder> bodies = new LinkedHashMap<String, StringBuilder>();
		final Map<String, Long> times = new LinkedHashMap<String, Long>();
		for (SmsMessage part : parts)
		{
			if (part == null || part.getOriginatingAddress() == null) continue;
			final String address = part.getOriginatingAddress();
			StringBuilder body = bodies.get(address);
			if (body == null)
			{
				body = new StringBuilder();
				bodies.put(address, body);
				times.put(address, part.getTimestampMillis());
			}
			if (part.getMessageBody() != null) body.append(part.getMessageBody());
		}

		for (Map.Entry<String, StringBuilder> entry : bodies.entrySet())
		{
			final String address = entry.getKey();
			final MessageDescriptor message = MessageFactory.newTextMessage(address, entry.getValue().toString(), address);
			message.setType(MessageType.NewMessage);
			message.setChannelType(ChannelType.SMS);
			final long time = times.get(address);
			message.setCreationTime(time > 0 ? time : System.currentTimeMillis());
			Logger.debug(TAG, "SMS received from " + address);
			store(context, message);
		}
	}

	/**
	 * Through the running service; without it the message is stored here, off the main thread.
	 */
	private void store(final Context context, final MessageDescriptor message)
	{
		final InviService service = InviApplication.getInstance().inviService;
		if (service != null && service.chatDispatcher != null)
		{
			service.storeIncoming(message);
			return;
		}

		message.setDeliveryStatus(MessageDeliveryStatus.RECEIVED);
		final PendingResult result = goAsync();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (InviDatabaseHelper.getInstance().saveMessage(message, true) >= 0) UIEvents.sendMessageNew(message);
				}
				finally
				{
					result.finish();
				}
			}
		}, TAG).start();
	}
}
