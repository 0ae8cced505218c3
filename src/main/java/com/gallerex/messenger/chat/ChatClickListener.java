/*
 * Click listener that ignores the clicked view and forwards each click to
 * ChatActivity.handleChatClick for its owning chat.
 */
package com.gallerex.messenger.chat;

import android.view.View;

final class ChatClickListener implements View.OnClickListener {
	private final ChatActivity chat;

	ChatClickListener(ChatActivity owner) {
		this.chat = owner;
	}
	
	
    @Override
    public final void onClick(View v) {
    	ChatActivity.handleChatClick(chat);
    }
}
