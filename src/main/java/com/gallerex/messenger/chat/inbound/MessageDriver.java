package com.gallerex.messenger.chat.inbound;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallerex.messenger.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A queue of string entries kept on disk under its name, so they survive a restart. Entries are
 * handed in order to processEntry on the driver's own thread; an entry stays queued until
 * processEntry returns true, and is tried again when the driver is woken (entries left from a
 * former run too).
 */
public abstract class MessageDriver
{
	private static final String	TAG		= "InviMessageDriver";
	private static final String	ENTRIES	= "entries";

	private static final List<WeakReference<MessageDriver>>	drivers	= new ArrayList<WeakReference<MessageDriver>>();

	private final SharedPreferences	store;
	private final ExecutorService	executor;

	public MessageDriver(final ChatDispatcher owner, final Context context, final String queueName)
	{
		store = context.getSharedPreferences(queueName, Context.MODE_PRIVATE);
		executor = Executors.newSingleThreadExecutor(new ThreadFactory()
		{
			@Override
			public Thread newThread(final Runnable runnable)
			{
				final Thread thread = new Thread(runnable, queueName);
				thread.setDaemon(true);
				return thread;
			}
		});
		synchronized (drivers)
		{
			drivers.add(new WeakReference<MessageDriver>(this));
		}
	}

	/**
	 * Adds an entry to the queue and starts processing it.
	 */
	public final void post(final String entry)
	{
		synchronized (store)
		{
			final List<String> entries = load();
			entries.add(entry);
			save(entries);
		}
		wake();
	}

	/**
	 * Does the entry's work; true when the entry is done and can be dropped.
	 */
	protected abstract boolean processEntry(String entry);

	/**
	 * Goes over the queued entries on the driver's thread.
	 */
	public final void wake()
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final List<String> entries;
				synchronized (store)
				{
					entries = load();
				}
				for (String entry : entries)
				{
					boolean done;
					try
					{
						done = processEntry(entry);
					}
					catch (Exception e)
					{
						Logger.error(TAG, e);
						done = false;
					}
					if (done)
					{
						synchronized (store)
						{
							final List<String> left = load();
							left.remove(entry);
							save(left);
						}
					}
				}
			}
		});
	}

	/**
	 * Wakes every live driver.
	 */
	public static void wakeAll()
	{
		final List<MessageDriver> live = new ArrayList<MessageDriver>();
		synchronized (drivers)
		{
			for (Iterator<WeakReference<MessageDriver>> it = drivers.iterator(); it.hasNext();)
			{
				final MessageDriver driver = it.next().get();
				if (driver == null) it.remove();
				else live.add(driver);
			}
		}
		for (MessageDriver driver : live)
		{
			driver.wake();
		}
	}

	private List<String> load()
	{
		final List<String> entries = new ArrayList<String>();
		try
		{
			final JSONArray array = new JSONArray(store.getString(ENTRIES, "[]"));
			for (int i = 0; i < array.length(); i++)
			{
				entries.add(array.getString(i));
			}
		}
		catch (JSONException e)
		{
			Logger.error(TAG, e);
		}
		return entries;
	}

	private void save(final List<String> entries)
	{
		store.edit().putString(ENTRIES, new JSONArray(entries).toString()).commit();
	}
}
