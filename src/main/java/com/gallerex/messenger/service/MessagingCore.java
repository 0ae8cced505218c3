package com.gallerex.messenger.service;

import com.gallerex.messenger.chat.inbound.ChatDispatcher;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;

/**
 * The application's handle on the messaging core: the chat dispatcher of the running InviService,
 * null while the service is not running.
 */
public final class MessagingCore
{
	public volatile ChatDispatcher	chatDispatcher;

	/**
	 * Sends the read receipt of a received message through the running service.
	 */
	public final void sendReadReceipt(final MessageDescriptor message)
	{
		final ChatDispatcher dispatcher = chatDispatcher;
		if (dispatcher != null) dispatcher.sender.sendReadReceipt(message);
	}
}
