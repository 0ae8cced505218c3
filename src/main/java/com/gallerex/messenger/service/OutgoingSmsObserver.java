package com.gallerex.messenger.service;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the system SMS store for SMS sent outside the app and brings them into their chats.
 * SMS the app is sending itself are held in lockCounts (by body) while they go out, and skipped.
 */
public final class OutgoingSmsObserver extends ContentObserver
{
	private static final String	TAG		= OutgoingSmsObserver.class.getSimpleName();
	private static final Uri	SMS_URI	= Uri.parse("content://sms");

	/** Bodies of the SMS the app is sending, with how many of each are on their way. */
	public final Map<String, Integer>	lockCounts	= new ConcurrentHashMap<String, Integer>();

	/** The newest SMS of the store already looked at. */
	public volatile long	lastSmsId;

	public final Thread	worker;

	private final ContentResolver	resolver;
	private final Object			lock	= new Object();
	private boolean					changed;

	public OutgoingSmsObserver(final ContentResolver resolver, final Handler handler)
	{
		super(handler);
		this.resolver = resolver;
		this.lastSmsId = Settings.lastOutgoingSmsId.get();
		worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				work();
			}
		}, TAG);
		worker.setDaemon(true);
		worker.start();
	}

	@Override
	public void onChange(final boolean selfChange)
	{
		synchronized (lock)
		{
			changed = true;
			lock.notifyAll();
		}
	}

	private void work()
	{
		while (!Thread.currentThread().isInterrupted())
		{
			synchronized (lock)
			{
				while (!changed)
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				changed = false;
			}
			try
			{
				scan();
			}
			catch (Exception e)
			{
				Logger.error(TAG, e);
			}
		}
	}

	/**
	 * Goes over the sent and outgoing SMS newer than lastSmsId. The first time, the store's
	 * existing SMS are only passed over (the import brings the history).
	 */
	private void scan()
	{
		if (lastSmsId < 0)
		{
			lastSmsId = maxId();
			Settings.lastOutgoingSmsId.set(lastSmsId);
			return;
		}

		final Cursor cursor = resolver.query(SMS_URI, new String[] { "_id", "address", "body", "date", "type" },
				"_id > ? AND (type = ? OR type = ?)", new String[] { String.valueOf(lastSmsId), "2", "4" }, "_id ASC");
		if (cursor == null) return;
		try
		{
			while (cursor.moveToNext())
			{
				final long id = cursor.getLong(0);
				final String address = cursor.getString(1);
				final String body = cursor.getString(2);
				lastSmsId = Math.max(lastSmsId, id);

				if (body == null || address == null) continue;
				if (lockCounts.containsKey(body))
				{
					Logger.debug(TAG, "SMS #" + id + " is one of the app's own");
					continue;
				}

				final MessageDescriptor message = MessageFactory.newTextMessage(null, body, address);
				message.setType(MessageType.NewMessage);
				message.setChannelType(ChannelType.SMS);
				message.setCreationTime(cursor.getLong(3));
				message.setExternalId(id);
				message.setDeliveryStatus(MessageDeliveryStatus.SENT);
				Logger.debug(TAG, "SMS #" + id + " was sent outside the app");
				store(message);
			}
		}
		finally
		{
			cursor.close();
		}
		Settings.lastOutgoingSmsId.set(lastSmsId);
	}

	private long maxId()
	{
		final Cursor cursor = resolver.query(SMS_URI, new String[] { "_id" }, null, null, "_id DESC");
		if (cursor == null) return 0;
		try
		{
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Through the running service, as any message the app receives; else straight to the database.
	 */
	static void store(final MessageDescriptor message)
	{
		final InviService service = InviApplication.getInstance().inviService;
		if (service != null && service.chatDispatcher != null)
		{
			service.storeIncoming(message);
		}
		else if (InviDatabaseHelper.getInstance().saveMessage(message, true) >= 0)
		{
			UIEvents.sendMessageNew(message);
		}
	}
}
