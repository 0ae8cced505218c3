/*
 * Re-decorates the chat input with emoji spans after every text change: it clears each EmojiSpan
 * in the whole Editable, then lets EmojiHelper and then EmojiCache add spans again.
 */
package com.gallerex.messenger.chat;

import android.text.Editable;

import com.gallerex.messenger.emoji.EmojiSpan;
import com.gallerex.messenger.emoji.EmojiHelper;
import com.gallerex.messenger.utils.EmojiCache;
import com.gallerex.messenger.utils.TextWatcherAdapter;

final class ChatTextWatcher extends TextWatcherAdapter {
	
    final ChatActivity chat;

    private ChatTextWatcher(ChatActivity owner) {
		this.chat = owner;
	}

    public static ChatTextWatcher create(ChatActivity owner) {
        return new ChatTextWatcher(owner);
    }
	
	@Override
    public final void afterTextChanged(Editable s) {
        //existing emoji spans are removed before the emojis are applied again

        EmojiSpan spans[] = s.getSpans(0, s.length(), EmojiSpan.class);
        for (EmojiSpan span : spans)
            s.removeSpan(span);

        EmojiHelper.getInstance().addSpans(s);
        EmojiCache.getInstance().applyEmojis(s);
    }
}
