/*
 * Focus listener that passes only the new focus state, not the view, to
 * ChatActivity.handleFocusChange for the owning chat; instances come from the static create
 * factory.
 */
package com.gallerex.messenger.chat;

import android.view.View;

final class ChatFocusListener implements View.OnFocusChangeListener {
	private final ChatActivity chat;

    private ChatFocusListener(ChatActivity owner) {
		this.chat = owner;
	}
	
    public static View.OnFocusChangeListener create(ChatActivity owner) {
    	return new ChatFocusListener(owner);
    }
    
    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
    	ChatActivity.handleFocusChange(chat, hasFocus);
    }
}
