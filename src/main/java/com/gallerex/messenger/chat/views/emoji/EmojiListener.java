package com.gallerex.messenger.chat.views.emoji;

/**
 * Receives the emoji picked in the emoji picker.
 */
public interface EmojiListener {
	/**
	 * @param emoji the selected emoji
	 */
	void onEmojiSelected(String emoji);
}
