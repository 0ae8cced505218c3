package com.gallerex.messenger.utils.JSON.messages;

import com.gallerex.messenger.utils.JSON.JSONconverter;

import java.io.UnsupportedEncodingException;

/**
 * Root of all messages. By default it is not serializable, does not affect backoff and retries 0
 * times.
 */
public abstract class BaseMessage extends JSONconverter {
	public BaseMessage() {

	}

	public BaseMessage(byte[] data) {
		try {
			BaseMessage.fromByteArray(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public byte[] toByteArray() {
		return buildJSONobject(this.getClass()).getBytes();
	}

	/*
	Sub class specific methods
	 */
	public abstract boolean triggersNotification();

	/**
	 *
	 * @return true when the out-going message should request an acknowledgement, or false if the message does not need to be acknowledged.
	 */
	public abstract boolean requiresAcknowledgement();

	public boolean isSerializable() {
		return false;
	}

	public boolean isItemAffectingExponentialBackoffTime() {
		return false;
	}


	/**
	 * Decodes the bytes as UTF-8 before conversion. Java always supports UTF-8, so the declared
	 * exception does not occur for this charset.
	 */
	public static BaseMessage fromByteArray(byte[] rawData) throws UnsupportedEncodingException {
		String messagePayload = new String(rawData, "UTF-8");

		BaseMessage result = BaseMessage.fromJSON(messagePayload, BaseMessage.class);

		return result;
	}

	/**
	 * Zero retries by default; DefaultMessage raises this to 3.
	 */
	public int getRetryTimes() {
		return 0;
	}
}
