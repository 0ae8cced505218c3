/*
 * Message with no payload fields that neither triggers a notification nor asks for
 * acknowledgement, and keeps BaseMessage's no-serialization, no-retry defaults.
 */
package com.gallerex.messenger.utils.JSON.messages;

import com.gallerex.messenger.utils.JSON.JSONconverter;

public class SilentMessage extends BaseMessage {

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
		return new SilentMessage();
	}
}
