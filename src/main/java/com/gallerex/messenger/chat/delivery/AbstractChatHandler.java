/*
 * Base for message deliverers that keeps the chat activity they serve in a final field.
 */
package com.gallerex.messenger.chat.delivery;

import com.gallerex.messenger.chat.ChatActivity;

public abstract class AbstractChatHandler implements MessageDeliverer {

    public final ChatActivity session;

    public AbstractChatHandler(ChatActivity session) {
        this.session = session;
    }
}
