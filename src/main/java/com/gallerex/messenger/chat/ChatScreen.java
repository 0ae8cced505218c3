package com.gallerex.messenger.chat;

/**
 * A screen that shows a chat's messages and its input panel.
 */
public interface ChatScreen {

    void refreshMessages();

    ChatInputState getInputState();

}
