package com.gallerex.messenger.chat.inbound;

import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.service.InviService;

/**
 * Sends the user's outgoing app messages, presence and read receipts to the messages API, one at
 * a time and in order; a message that can't be sent is retried, then marked as failed.
 */
public final class OutboundSender extends NetworkMessageSender
{
	public OutboundSender(final ChatDispatcher dispatcher)
	{
		super(dispatcher, true);
	}

	/**
	 * The message is queued behind the storage task the service started for it on the serial
	 * executor, so its row exists before its status changes.
	 */
	@Override
	public final void process(final MessageDescriptor message)
	{
		InviService.serialExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				submit(message);
			}
		});
	}

	/**
	 * Tells the sender of a received message that the user has read it.
	 */
	public final void sendReadReceipt(final MessageDescriptor message)
	{
		submit(new ReadReceipt(message));
	}

	@Override
	protected final int getPriority(final Object item)
	{
		if (item instanceof MessageDescriptor)
		{
			switch (((MessageDescriptor) item).getType())
			{
				case Presence:
				case PresenceEnd:
				case GroupPresence:
				case GroupPresenceEnd:
					return 0;
				default:
					break;
			}
		}
		return -1;
	}

	@Override
	protected final boolean shouldRetry(final Object item)
	{
		return getPriority(item) != 0;
	}

	@Override
	protected final boolean processItem(final Object item)
	{
		if (item instanceof ReadReceipt) return markRead(((ReadReceipt) item).message);
		return sendMessage((MessageDescriptor) item);
	}

	/**
	 * A read receipt that went out marks its message read here too, so that it is neither notified
	 * nor receipted again.
	 */
	@Override
	protected final void onItemCompleted(final Object item)
	{
		if (item instanceof MessageDescriptor) onItemCompleted((MessageDescriptor) item);
		else if (item instanceof ReadReceipt)
		{
			final MessageDescriptor message = ((ReadReceipt) item).message;
			message.setDeliveryStatus(MessageDeliveryStatus.READ);
			InviDatabaseHelper.getInstance().updateDeliveryStatus(message);
		}
	}

	@Override
	protected final void onItemCompleted(final MessageDescriptor message)
	{
		switch (message.getType())
		{
			case NewMessage:
			case NewGroupMessage:
				updateDeliveryStatus(message, MessageDeliveryStatus.SENT);
				break;
			default:
				break;
		}
	}

	@Override
	protected final void onItemFailed(final Object item)
	{
		if (item instanceof MessageDescriptor && getPriority(item) != 0) super.onItemFailed(item);
	}

	private static final class ReadReceipt
	{
		final MessageDescriptor	message;

		ReadReceipt(final MessageDescriptor message)
		{
			this.message = message;
		}
	}
}
