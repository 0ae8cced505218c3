/*
 * Plain text message whose single text field serves as displayed text, snippet and searchable
 * content; it asks for acknowledgement.
 */
package com.gallerex.messenger.utils.JSON.messages;

import com.gallerex.messenger.utils.JSON.JSONconverter;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.DefaultMessage;

public class TextMessage extends DefaultMessage {

	String text;

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getSnippetText() {
		return text;
	}

	/**
	 * Overrides DefaultMessage, which returns null here.
	 */
	@Override
	public String getSearchableContent() {
		return text;
	}

	/**
	 *
	 * @return  new instance of self type
	 */
	public static JSONconverter newBuilder() {
		return new TextMessage();
	}

	@Override
	public boolean requiresAcknowledgement() {
		return true;
	}
}
