package com.gallerex.messenger.chat;

/**
 * getChatFragment returns a ChatInputState, not a fragment.
 */
public interface ChatScreen {

    void refreshMessages();

    ChatInputState getChatFragment();

}
