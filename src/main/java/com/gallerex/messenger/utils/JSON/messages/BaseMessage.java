package com.gallerex.messenger.utils.JSON.messages;

import com.gallerex.messenger.utils.JSON.JSONconverter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Root of all messages. By default it is not serializable, does not affect backoff and retries 0
 * times.
 */
public abstract class BaseMessage extends JSONconverter {
	public BaseMessage() {

	}

	/**
	 * Decodes the bytes as this message's own class and copies the decoded fields into this one.
	 */
	public BaseMessage(byte[] data) {
		try {
			BaseMessage decoded = BaseMessage.fromByteArray(data, getClass());
			for (Class<?> type = getClass(); type != BaseMessage.class; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						field.set(this, field.get(decoded));
					}
				}
			}
		} catch (UnsupportedEncodingException | IllegalAccessException e) {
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
	 * Decodes the bytes as UTF-8 before conversion into the given message class, since the bytes
	 * do not name it. Java always supports UTF-8, so the declared exception does not occur for
	 * this charset.
	 */
	public static <T extends BaseMessage> T fromByteArray(byte[] rawData, Class<T> type) throws UnsupportedEncodingException {
		String messagePayload = new String(rawData, "UTF-8");

		return BaseMessage.fromJSON(messagePayload, type);
	}

	/**
	 * Zero retries by default; DefaultMessage raises this to 3.
	 */
	public int getRetryTimes() {
		return 0;
	}
}
