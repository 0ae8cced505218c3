/*
 * Turns subclass instances into JSON with one shared Gson and parses JSON into a requested class.
 */
package com.gallerex.messenger.utils.JSON;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class JSONconverter {

	private static final Gson gson = new GsonBuilder().create();


	public String buildJSONobject(Class type) {
		// Serializes using the given type rather than the runtime class.
		return gson.toJson(this, type);
	}



	public static <T>T fromJSON(String messagePayload, Class<T> type) {
		type.getClass().getDeclaredFields();

		return gson.fromJson(messagePayload, type);
	}
	
	

}
