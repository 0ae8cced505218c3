/*
 * Captures a chat, a message and a channel type so that a later run hands all three to
 * ChatActivity.handleChannelAction, letting the call be posted or scheduled as a Runnable.
 */
package com.gallerex.messenger.chat;

import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;

final class ChannelActionRunnable implements Runnable {
	private final MessageDescriptor message;
	private final ChatActivity chat;
	private final ChannelType channelType;

    private ChannelActionRunnable(ChatActivity chat, MessageDescriptor message, ChannelType channelType) {
		this.chat = chat;
		this.message = message;
		this.channelType = channelType;
	}

    /**
     * Callers use this factory because the constructor is private, and it returns the plain
     * Runnable type.
     */
    public static Runnable create(ChatActivity chat, MessageDescriptor message, ChannelType channelType) {
    	return new ChannelActionRunnable(chat, message, channelType);
    }
    
    @Override
    public final void run() {
    	ChatActivity.handleChannelAction(chat, message, channelType);
    }
}
