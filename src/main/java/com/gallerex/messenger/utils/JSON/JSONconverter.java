package com.gallerex.messenger.utils.JSON;

import com.google.c.f;
import com.google.c.h;

/**
 * Base of every message type; one static converter instance is shared by all subclasses.
 */
public abstract class JSONconverter {

	private static final f gson = new h().a();


	public String buildJSONobject(Class type) {
		return gson.a(this, type);
	}



	public static <T>T fromJSON(String messagePayload, Class<T> type) {
		type.getClass().getDeclaredFields();

		return gson.a(messagePayload, type);
	}
	
	

}
