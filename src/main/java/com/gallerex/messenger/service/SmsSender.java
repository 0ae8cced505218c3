package com.gallerex.messenger.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;

import com.gallerex.messenger.friends.contacts.InviteStatus;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.receivers.MmsSentReceiver;
import com.gallerex.messenger.receivers.SmsDeliveredReceiver;
import com.gallerex.messenger.receivers.SmsSentReceiver;
import com.gallerex.messenger.utils.Logger;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends SMS and MMS through the platform's SmsManager. A message of the app (with its descriptor)
 * reports its sent and delivered states to SmsSentReceiver / SmsDeliveredReceiver / MmsSentReceiver;
 * an invitation (no descriptor) reports its state as an invitation status broadcast.
 */
public final class SmsSender
{
	private static final String			TAG				= SmsSender.class.getSimpleName();
	private static final String			EXTRA_KIND		= "kind";
	private static final String			KIND_INVITE		= "invite";
	private static final String			KIND_MMS		= "mms";
	private static final AtomicInteger	requestCodes	= new AtomicInteger();
	private static boolean				relayRegistered;

	private final Context	context;

	public SmsSender(final Context context)
	{
		this.context = context.getApplicationContext();
		registerRelay(this.context);
	}

	public final void send(final Message message, final MessageDescriptor descriptor)
	{
		try
		{
			if (message.getImages().length > 0)
				sendMms(message, descriptor);
			else
				sendSms(message, descriptor);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Unable to send to " + message.getAddresses()[0], e);
		}
	}

	private void sendSms(final Message message, final MessageDescriptor descriptor)
	{
		final String text = message.getText();
		final String address = message.getAddresses()[0];
		final Uri uri = message.getSave() ? writeToOutbox(address, text) : null;

		final PendingIntent sent;
		final PendingIntent delivered;
		if (descriptor != null)
		{
			sent = broadcast(new Intent(context, SmsSentReceiver.class)
					.putExtra(IntentConsts.messageUuid, descriptor.getMessageUuid())
					.putExtra("message_uri", uri != null ? uri.toString() : "")
					.putExtra("message_time", descriptor.getCreationTime())
					.putExtra("message_body", text));
			delivered = broadcast(new Intent(context, SmsDeliveredReceiver.class)
					.putExtra(IntentConsts.messageUuid, descriptor.getMessageUuid())
					.putExtra("message_uri", uri != null ? uri.toString() : ""));
		}
		else
		{
			sent = broadcast(new Intent(relayAction(context)).setPackage(context.getPackageName())
					.putExtra(EXTRA_KIND, KIND_INVITE));
			delivered = null;
		}

		final SmsManager manager = SmsManager.getDefault();
		final ArrayList<String> parts = manager.divideMessage(text);
		if (parts.size() > 1)
		{
			// only the last part reports, so a message reports once
			final ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			final ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
			for (int i = 0; i < parts.size(); i++)
			{
				final boolean last = i == parts.size() - 1;
				sentIntents.add(last ? sent : null);
				deliveryIntents.add(last ? delivered : null);
			}
			manager.sendMultipartTextMessage(address, null, parts, sentIntents, deliveryIntents);
		}
		else
		{
			manager.sendTextMessage(address, null, text, sent, delivered);
		}
		Logger.debug(TAG, "SMS handed to the radio for " + address);
	}

	private void sendMms(final Message message, final MessageDescriptor descriptor) throws IOException
	{
		final ByteArrayOutputStream image = new ByteArrayOutputStream();
		message.getImages()[0].compress(Bitmap.CompressFormat.JPEG, 80, image);
		final byte[] imageData = image.toByteArray();

		final PduBody body = new PduBody();
		final PduPart imagePart = new PduPart();
		imagePart.setContentType("image/jpeg".getBytes());
		imagePart.setName("image.jpg".getBytes());
		imagePart.setContentLocation("image.jpg".getBytes());
		imagePart.setContentId("<image>".getBytes());
		imagePart.setData(imageData);
		body.addPart(imagePart);
		long size = imageData.length;

		final String text = message.getText();
		if (text != null && text.length() > 0)
		{
			final byte[] textData = text.getBytes("UTF-8");
			final PduPart textPart = new PduPart();
			textPart.setCharset(CharacterSets.UTF_8);
			textPart.setContentType("text/plain".getBytes());
			textPart.setName("text.txt".getBytes());
			textPart.setContentLocation("text.txt".getBytes());
			textPart.setContentId("<text>".getBytes());
			textPart.setData(textData);
			body.addPart(textPart);
			size += textData.length;
		}

		final SendReq request = new SendReq();
		request.setTo(new EncodedStringValue[] { new EncodedStringValue(message.getAddresses()[0]) });
		request.setBody(body);
		request.setContentType("application/vnd.wap.multipart.related".getBytes());
		request.setMessageSize(size);
		request.setMessageClass(PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes());
		request.setExpiry(7 * 24 * 60 * 60);
		try
		{
			request.setPriority(PduHeaders.PRIORITY_NORMAL);
			request.setDeliveryReport(PduHeaders.VALUE_NO);
			request.setReadReport(PduHeaders.VALUE_NO);
		}
		catch (Exception e)
		{
			Logger.warn(TAG, "MMS header not set: " + e);
		}

		final byte[] pdu = new PduComposer(context, request).make();
		if (pdu == null) throw new IOException("Unable to compose the MMS");
		final File file = File.createTempFile("send", ".pdu", context.getCacheDir());
		final FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(pdu);
		}
		finally
		{
			out.close();
		}

		final Intent report = new Intent(relayAction(context)).setPackage(context.getPackageName())
				.putExtra(EXTRA_KIND, KIND_MMS)
				.putExtra("file", file.getAbsolutePath());
		if (descriptor != null)
		{
			report.putExtra(IntentConsts.messageUuid, descriptor.getMessageUuid())
					.putExtra("message_type", descriptor.getMimeType() != null ? descriptor.getMimeType().toString() : "image/jpeg")
					.putExtra("message_time", descriptor.getCreationTime());
		}

		final String mmsc = InviService.mmsConfig.getMmsc();
		// the platform reads the PDU through the app's file provider
		final Uri pduUri = FileProvider.getUriForFile(context, context.getPackageName() + ".mms", file);
		SmsManager.getDefault().sendMultimediaMessage(context, pduUri, mmsc.length() > 0 ? mmsc : null, null, broadcast(report));
		Logger.debug(TAG, "MMS handed to the radio for " + message.getAddresses()[0]);
	}

	/**
	 * Writes the SMS to the system store's outbox, held as the app's own for the outgoing SMS
	 * observer, and gives its row as content://sms/ID; null when the store refuses it.
	 */
	private Uri writeToOutbox(final String address, final String text)
	{
		final Map<String, Integer> locks = lockCounts();
		if (locks != null)
		{
			synchronized (locks)
			{
				final Integer count = locks.get(text);
				locks.put(text, count == null ? 1 : count + 1);
			}
		}

		final ContentValues values = new ContentValues();
		values.put(Telephony.Sms.ADDRESS, address);
		values.put(Telephony.Sms.BODY, text);
		values.put(Telephony.Sms.DATE, System.currentTimeMillis());
		values.put(Telephony.Sms.READ, 1);
		values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX);
		try
		{
			values.put(Telephony.Sms.THREAD_ID, Utils.getOrCreateThreadId(context, address));
		}
		catch (Exception e)
		{
			Logger.warn(TAG, "No SMS thread for " + address);
		}

		try
		{
			final Uri inserted = context.getContentResolver().insert(Telephony.Sms.Outbox.CONTENT_URI, values);
			if (inserted != null) return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, ContentUris.parseId(inserted));
		}
		catch (Exception e)
		{
			Logger.error(TAG, "Unable to write the SMS to the outbox", e);
		}

		if (locks != null)
		{
			synchronized (locks)
			{
				final Integer count = locks.get(text);
				if (count != null && count > 1) locks.put(text, count - 1);
				else locks.remove(text);
			}
		}
		return null;
	}

	private static Map<String, Integer> lockCounts()
	{
		final SmsMmsListenerService listener = SmsMmsListenerService.getInstance();
		return listener != null && listener.observing ? listener.getOutgoingSmsObserver().lockCounts : null;
	}

	private PendingIntent broadcast(final Intent intent)
	{
		final int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		return PendingIntent.getBroadcast(context, requestCodes.incrementAndGet(), intent, flags);
	}

	private static String relayAction(final Context context)
	{
		return context.getPackageName() + ".SMS_SENDER_STATUS";
	}

	/**
	 * Turns the platform's answer for an invitation or an MMS into the app's own reports.
	 */
	private static synchronized void registerRelay(final Context context)
	{
		if (relayRegistered) return;
		relayRegistered = true;

		final BroadcastReceiver relay = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context ctx, final Intent intent)
			{
				final boolean ok = getResultCode() == Activity.RESULT_OK;
				if (KIND_INVITE.equals(intent.getStringExtra(EXTRA_KIND)))
				{
					ctx.sendBroadcast(new Intent(IntentConsts.invitationSendingStatusChangeAction)
							.setPackage(ctx.getPackageName())
							.putExtra(IntentConsts.sendingInviteStatus, (ok ? InviteStatus.INVITE_SENT : InviteStatus.INVITE_FAILED).name()));
				}
				else if (KIND_MMS.equals(intent.getStringExtra(EXTRA_KIND)))
				{
					final String file = intent.getStringExtra("file");
					if (file != null) new File(file).delete();
					final Intent report = new Intent(ctx, MmsSentReceiver.class).putExtras(intent)
							.putExtra("progress", ok ? 100 : -2);
					if (!ok) report.putExtra("message_failure", (long) getResultCode());
					ctx.sendBroadcast(report);
				}
			}
		};
		final IntentFilter filter = new IntentFilter(relayAction(context));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(relay, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(relay, filter);
	}
}
