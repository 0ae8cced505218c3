/*
 * Wraps ChatActivity.refreshChat for one chat as a Runnable so the refresh can be posted and run
 * later.
 */
package com.gallerex.messenger.chat;

final class ChatRefreshRunnable implements Runnable {
	private final ChatActivity chat;

	private ChatRefreshRunnable(ChatActivity chat) {
		this.chat = chat;
	}
	
    public static Runnable create(ChatActivity owner) {
    	return new ChatRefreshRunnable(owner);
    }
    
    @Override
    public final void run() {
    	ChatActivity.refreshChat(chat);
    }
}
