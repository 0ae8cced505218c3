package com.gallerex.messenger.chat;

/**
 * Defers ChatActivity.reloadMessages. The fragment stays referenced until this runs.
 */
final class ReloadRunnable  implements Runnable {

	private final ChatActivity owner;

	private ReloadRunnable(ChatActivity owner) {
		this.owner = owner;
	}
	
    public static Runnable create(ChatActivity owner) {
    	return new ReloadRunnable(owner);
    }
    
    @Override
    public final void run() {
    	ChatActivity.reloadMessages(owner);
    }
}
