package com.gallerex.messenger.utils.JSON.messages;

import com.gallerex.messenger.utils.JSON.JSONconverter;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.Status;

/**
 * Presence of a user in a chat: typing, not typing, in the chat or gone. It never notifies and is
 * never acknowledged.
 */
public class PresenceMessage extends BaseMessage {

	Status status;
	String userId;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public boolean requiresAcknowledgement() {
		return false;
	}

	@Override
	public boolean triggersNotification() {
		return false;
	}

	/**
	 *
	 * @return  new instance of self type
	 */
	public static JSONconverter newBuilder() {
		return new PresenceMessage();
	}
}
