/*
 * Holds a chat and one message so that, when run later, it calls ChatActivity.handleMessageAction
 * with them; create is the only way to build one outside the class.
 */
package com.gallerex.messenger.chat;

import com.gallerex.messenger.model.descriptors.MessageDescriptor;

final class MessageActionRunnable implements Runnable {
	private final MessageDescriptor message;
	private final ChatActivity owner;

    private MessageActionRunnable(ChatActivity owner, MessageDescriptor message) {
		this.owner = owner;
		this.message = message;
	}
	
    public static Runnable create(ChatActivity owner, MessageDescriptor message) {
    	return new MessageActionRunnable(owner, message);
    }
    
    @Override
    public final void run() {
    	ChatActivity.handleMessageAction(owner, message);
    }
}
