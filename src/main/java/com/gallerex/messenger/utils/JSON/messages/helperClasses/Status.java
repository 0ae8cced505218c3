/*
 * Five presence and typing states, with no behavior attached.
 */
package com.gallerex.messenger.utils.JSON.messages.helperClasses;

public enum  Status {
	NOT_IN_CHAT, ONLINE, NOT_TYPING, TYPING, IN_CHAT;
}
