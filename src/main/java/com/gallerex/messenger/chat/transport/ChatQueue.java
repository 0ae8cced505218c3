package com.gallerex.messenger.chat.transport;

import com.gallerex.messenger.chat.MessageSender;
import com.gallerex.messenger.chat.inbound.ChatDispatcher;
import com.gallerex.messenger.chat.inbound.MessageDriver;

/**
 * The dispatcher's send queue: its worker thread hands pending and failed items back to the
 * senders and drivers, when woken and every minute.
 */
public final class ChatQueue
{
	private static final long	RETRY_INTERVAL	= 60000L;

	public final Worker	worker;

	public ChatQueue(final ChatDispatcher dispatcher)
	{
		worker = new Worker();
		worker.start();
	}

	public static final class Worker extends Thread
	{
		private final Object	lock	= new Object();
		private boolean			woken;

		Worker()
		{
			super("ChatQueue");
			setDaemon(true);
		}

		/**
		 * Makes the worker go over the pending items now.
		 */
		public void wake()
		{
			synchronized (lock)
			{
				woken = true;
				lock.notifyAll();
			}
		}

		@Override
		public void run()
		{
			while (!isInterrupted())
			{
				synchronized (lock)
				{
					if (!woken)
					{
						try
						{
							lock.wait(RETRY_INTERVAL);
						}
						catch (InterruptedException e)
						{
							return;
						}
					}
					woken = false;
				}
				MessageSender.wakeAll();
				MessageDriver.wakeAll();
			}
		}
	}
}
