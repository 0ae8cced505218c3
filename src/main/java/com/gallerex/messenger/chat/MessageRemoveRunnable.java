/*
 * Defers ChatActivity.removeMessage for one chat and one message as a Runnable; both references
 * are held until it runs, and create is the factory callers use.
 */
package com.gallerex.messenger.chat;

import com.gallerex.messenger.model.descriptors.MessageDescriptor;

final class MessageRemoveRunnable  implements Runnable {
	private final MessageDescriptor message;
	private final ChatActivity chat;

	private MessageRemoveRunnable(ChatActivity owner, MessageDescriptor message) {
		this.chat = owner;
		this.message = message;
	}
	
    public static Runnable create(ChatActivity owner, MessageDescriptor message) {
    	return new MessageRemoveRunnable(owner, message);
    }
    
    @Override
    public final void run() {
    	ChatActivity.removeMessage(chat, message);
    }
}
