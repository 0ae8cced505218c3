package com.gallerex.messenger.chat;

/**
 * Defers ChatFragment.reloadMessages. The fragment stays referenced until this runs.
 */
final class ReloadRunnable  implements Runnable {

	private final ChatFragment owner;

	private ReloadRunnable(ChatFragment owner) {
		this.owner = owner;
	}
	
    public static Runnable create(ChatFragment owner) {
    	return new ReloadRunnable(owner);
    }
    
    @Override
    public final void run() {
    	ChatFragment.reloadMessages(owner);
    }
}
