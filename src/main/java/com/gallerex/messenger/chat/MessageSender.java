package com.gallerex.messenger.chat;

import android.os.Process;

import com.gallerex.messenger.control.network.NetworkState;
import com.gallerex.messenger.control.network.NetworkStateListener;
import com.gallerex.messenger.control.network.NetworkStateManager;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A background queue of chat items (messages, receipts, presence). Items run one at a time on the
 * sender's own thread, the highest priority first and in arrival order otherwise. An item whose
 * processing fails is kept and tried again when the queue is woken (network back, flush, periodic
 * retry); after the last attempt it is given up.
 */
public abstract class MessageSender implements NetworkStateListener
{
	private static final String	TAG				= "MessageSender";

	/** An item is tried at most this many times while the network is up. */
	private static final int	MAX_ATTEMPTS	= 3;

	private static final List<WeakReference<MessageSender>>	senders		= new ArrayList<WeakReference<MessageSender>>();
	private static final AtomicLong							sequence	= new AtomicLong();

	public final PausableExecutor	executor;

	/** Items accepted and not finished yet, whether queued, running or waiting for a retry. */
	private final LinkedHashSet<Entry>	pending	= new LinkedHashSet<Entry>();

	private volatile boolean	connected	= true;

	protected MessageSender(final boolean highPriority)
	{
		executor = new PausableExecutor(getClass().getSimpleName(), highPriority);
		synchronized (senders)
		{
			senders.add(new WeakReference<MessageSender>(this));
		}
		NetworkStateManager.getInstance().addListener(this);
	}

	/**
	 * Queues a message for processing.
	 */
	public void process(final MessageDescriptor message)
	{
		submit(message);
	}

	/**
	 * Queues a message for processing; same as process.
	 */
	public final void enqueue(final MessageDescriptor message)
	{
		process(message);
	}

	protected final void submit(final Object item)
	{
		final Entry entry = new Entry(item, getPriority(item));
		synchronized (pending)
		{
			pending.add(entry);
		}
		executor.execute(entry);
	}

	@Override
	public void onNetworkStateChanged(final NetworkState state)
	{
		connected = state == NetworkState.CONNECTED;
		if (connected) wake();
	}

	/**
	 * Resumes the executor and hands again to it every pending item that is neither queued nor
	 * running, e.g. items waiting for a retry or dropped from a cleared queue.
	 */
	public final void wake()
	{
		executor.resume();
		if (!connected) return;
		final List<Entry> toRun = new ArrayList<Entry>();
		synchronized (pending)
		{
			for (Entry entry : pending)
			{
				if (!entry.running && !executor.getQueue().contains(entry)) toRun.add(entry);
			}
		}
		for (Entry entry : toRun)
		{
			executor.execute(entry);
		}
	}

	/**
	 * Wakes every live sender.
	 */
	public static void wakeAll()
	{
		final List<MessageSender> live = new ArrayList<MessageSender>();
		synchronized (senders)
		{
			for (Iterator<WeakReference<MessageSender>> it = senders.iterator(); it.hasNext();)
			{
				final MessageSender sender = it.next().get();
				if (sender == null) it.remove();
				else live.add(sender);
			}
		}
		for (MessageSender sender : live)
		{
			sender.wake();
		}
	}

	private void run(final Entry entry)
	{
		boolean done;
		try
		{
			done = processItem(entry.item);
		}
		catch (Exception e)
		{
			Logger.error(TAG, e);
			done = false;
		}

		if (done)
		{
			finish(entry);
			onItemCompleted(entry.item);
			return;
		}

		// attempts made while the network is down do not count
		if (connected) entry.attempts++;
		if (shouldRetry(entry.item) && entry.attempts < MAX_ATTEMPTS)
		{
			Logger.debug(TAG, getClass().getSimpleName() + ": item kept for a retry (attempt " + entry.attempts + ")");
			return;
		}

		finish(entry);
		onItemGivenUp(entry.item);
		onItemFailed(entry.item);
	}

	private void finish(final Entry entry)
	{
		synchronized (pending)
		{
			pending.remove(entry);
		}
	}

	/**
	 * The item's priority: higher values run first.
	 */
	protected abstract int getPriority(Object item);

	/**
	 * Whether an item whose processing failed is tried again.
	 */
	protected abstract boolean shouldRetry(Object item);

	/**
	 * Does the item's work; true when it is done.
	 */
	protected abstract boolean processItem(Object item);

	/**
	 * Called when an item leaves the queue without being done, before onItemFailed.
	 */
	protected void onItemGivenUp(final Object item)
	{
	}

	protected void notifyMessageReceived(final Object item)
	{
	}

	protected void notifyMessageReceived(final MessageDescriptor message)
	{
	}

	/**
	 * Called after an item was processed successfully.
	 */
	protected void onItemCompleted(final Object item)
	{
	}

	protected void onItemCompleted(final MessageDescriptor message)
	{
	}

	/**
	 * Called when an item is given up: a message is marked as failed.
	 */
	protected void onItemFailed(final Object item)
	{
		if (item instanceof MessageDescriptor) markSendFailed((MessageDescriptor) item);
	}

	protected void updateDeliveryStatus(final MessageDescriptor message, final MessageDeliveryStatus status)
	{
		message.setDeliveryStatus(status);
	}

	protected boolean markSendFailed(final MessageDescriptor message)
	{
		updateDeliveryStatus(message, MessageDeliveryStatus.SEND_FAILED);
		return false;
	}

	protected void finalizeMessage(final MessageDescriptor message)
	{
	}

	private final class Entry implements Runnable, Comparable<Entry>
	{
		final Object	item;
		final int		priority;
		final long		order	= sequence.incrementAndGet();
		volatile int	attempts;
		volatile boolean running;

		Entry(final Object item, final int priority)
		{
			this.item = item;
			this.priority = priority;
		}

		@Override
		public void run()
		{
			try
			{
				MessageSender.this.run(this);
			}
			finally
			{
				running = false;
			}
		}

		@Override
		public int compareTo(final Entry other)
		{
			if (priority != other.priority) return priority > other.priority ? -1 : 1;
			return order < other.order ? -1 : (order == other.order ? 0 : 1);
		}
	}

	/**
	 * A single-thread executor running the highest-priority item first, which can be paused:
	 * queued items then wait until resume.
	 */
	public static final class PausableExecutor extends ThreadPoolExecutor
	{
		private final ReentrantLock	lock		= new ReentrantLock();
		private final Condition		unpaused	= lock.newCondition();
		private boolean				paused;

		PausableExecutor(final String name, final boolean highPriority)
		{
			super(1, 1, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadFactory()
			{
				@Override
				public Thread newThread(final Runnable runnable)
				{
					final Thread thread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							Process.setThreadPriority(highPriority ? Process.THREAD_PRIORITY_DEFAULT : Process.THREAD_PRIORITY_BACKGROUND);
							runnable.run();
						}
					}, name);
					thread.setDaemon(true);
					return thread;
				}
			});
		}

		@Override
		protected void beforeExecute(final Thread thread, final Runnable runnable)
		{
			super.beforeExecute(thread, runnable);
			if (runnable instanceof Entry) ((Entry) runnable).running = true;
			lock.lock();
			try
			{
				while (paused)
					unpaused.await();
			}
			catch (InterruptedException e)
			{
				thread.interrupt();
			}
			finally
			{
				lock.unlock();
			}
		}

		public void pause()
		{
			lock.lock();
			try
			{
				paused = true;
			}
			finally
			{
				lock.unlock();
			}
		}

		public void resume()
		{
			lock.lock();
			try
			{
				paused = false;
				unpaused.signalAll();
			}
			finally
			{
				lock.unlock();
			}
		}
	}
}
