package com.gallerex.messenger.chat.inbound;

import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.comm.ServerHttpRequest;
import com.gallerex.messenger.utils.Logger;

/**
 * Tells the senders of received one-to-one messages that they were delivered to this device.
 */
public final class AckSender extends NetworkMessageSender
{
	private static final String	TAG	= AckSender.class.getSimpleName();

	public AckSender(final ChatDispatcher dispatcher)
	{
		super(dispatcher, false);
	}

	@Override
	protected final int getPriority(final Object item)
	{
		return -1;
	}

	@Override
	protected final boolean shouldRetry(final Object item)
	{
		return true;
	}

	/**
	 * Posts the "received" acknowledgement of the message; done on a 2xx answer.
	 */
	@Override
	protected final boolean processItem(final Object item)
	{
		final MessageDescriptor message = (MessageDescriptor) item;
		if (message.getExternalId() == null) return true;

		final ServerHttpRequest request = buildReceivedRequest(message.getAddress(), String.valueOf(message.getExternalId()));
		return request.setCredentials(AppModel.token, AppModel.username).execute()
				&& request.statusCode >= 200 && request.statusCode < 300;
	}

	/**
	 * Flag 4 (acknowledgement pending) is cleared once the acknowledgement went out.
	 */
	@Override
	protected final void onItemCompleted(final Object item)
	{
		final MessageDescriptor message = (MessageDescriptor) item;
		message.clearFlag(4);
		if (message.getId() > 0) InviDatabaseHelper.getInstance().updateMessageFlags(message);
	}

	/**
	 * A received message whose acknowledgement can't be sent stays as it is.
	 */
	@Override
	protected final void onItemFailed(final Object item)
	{
		Logger.warn(TAG, "Unable to acknowledge message " + ((MessageDescriptor) item).getMessageUuid());
	}
}
