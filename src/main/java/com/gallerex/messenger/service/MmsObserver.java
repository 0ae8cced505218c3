package com.gallerex.messenger.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.media.ContentType;

/**
 * Watches the system MMS store and brings the MMS received there (downloaded) into their chats:
 * one message per picture or text part.
 */
public final class MmsObserver extends ContentObserver
{
	private static final String	TAG			= MmsObserver.class.getSimpleName();
	private static final Uri	MMS_URI		= Uri.parse("content://mms");
	private static final String	LAST_MMS_ID	= "lastMmsId";

	private final ContentResolver	resolver;
	private final SharedPreferences	preferences;
	private final HandlerThread		thread;
	private final Handler			worker;

	public MmsObserver(final Context context, final ContentResolver resolver, final Handler handler)
	{
		super(handler);
		this.resolver = resolver;
		this.preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		thread = new HandlerThread(TAG);
		thread.start();
		worker = new Handler(thread.getLooper());
	}

	@Override
	public void onChange(final boolean selfChange)
	{
		worker.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					scan();
				}
				catch (Exception e)
				{
					Logger.error(TAG, e);
				}
			}
		});
	}

	public final void stop()
	{
		thread.quit();
	}

	/**
	 * Goes over the received MMS newer than the last one seen. The first time, the MMS already in
	 * the store are only passed over (the import brings the history).
	 */
	private void scan()
	{
		long lastMmsId = preferences.getLong(LAST_MMS_ID, -1L);
		final Cursor cursor;
		if (lastMmsId < 0)
		{
			cursor = resolver.query(MMS_URI, new String[] { "_id" }, null, null, "_id DESC");
			long max = 0;
			if (cursor != null)
			{
				if (cursor.moveToFirst()) max = cursor.getLong(0);
				cursor.close();
			}
			preferences.edit().putLong(LAST_MMS_ID, max).apply();
			return;
		}

		cursor = resolver.query(MMS_URI, new String[] { "_id", "date", "msg_box" }, "_id > ? AND msg_box = ?",
				new String[] { String.valueOf(lastMmsId), "1" }, "_id ASC");
		if (cursor == null) return;
		try
		{
			while (cursor.moveToNext())
			{
				final long id = cursor.getLong(0);
				lastMmsId = Math.max(lastMmsId, id);
				final String sender = sender(id);
				if (sender == null) continue;
				// MMS dates are in seconds
				readParts(id, sender, cursor.getLong(1) * 1000L);
			}
		}
		finally
		{
			cursor.close();
		}
		preferences.edit().putLong(LAST_MMS_ID, lastMmsId).apply();
	}

	private String sender(final long mmsId)
	{
		// type 137 is the "from" address
		final Cursor cursor = resolver.query(Uri.parse("content://mms/" + mmsId + "/addr"), new String[] { "address" },
				"type = ?", new String[] { "137" }, null);
		if (cursor == null) return null;
		try
		{
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	private void readParts(final long mmsId, final String sender, final long date)
	{
		final Cursor cursor = resolver.query(Uri.parse("content://mms/part"), new String[] { "_id", "ct", "text" }, "mid = ?",
				new String[] { String.valueOf(mmsId) }, null);
		if (cursor == null) return;
		try
		{
			while (cursor.moveToNext())
			{
				final String contentType = cursor.getString(1);
				final ContentType type = contentType != null ? ContentType.fromKeywords(contentType) : null;
				if (type == null) continue;
				final MessageDescriptor message;
				switch (type)
				{
					case TEXT_PLAIN:
						message = MessageFactory.newTextMessage(sender, cursor.getString(2), sender);
						break;
					case IMAGE_BMP:
					case IMAGE_GIF:
					case IMAGE_JPEG:
					case IMAGE_JPG:
					case IMAGE_PNG:
						message = MessageFactory.newPictureMessage(null, "content://mms/part/" + cursor.getLong(0), sender, sender, type);
						break;
					default:
						continue;
				}
				message.setType(MessageType.NewMessage);
				message.setChannelType(ChannelType.MMS);
				message.setCreationTime(date);
				message.setDeliveryStatus(MessageDeliveryStatus.RECEIVED);
				OutgoingSmsObserver.store(message);
			}
		}
		finally
		{
			cursor.close();
		}
	}
}
