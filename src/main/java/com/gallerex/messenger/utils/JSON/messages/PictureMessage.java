/*
 * Photo message holding a remote and a local image URI, both serialized by Gson since neither
 * field is transient; its displayed text and snippet come from string resources, it asks for
 * acknowledgement, and it keeps DefaultMessage's article prefix.
 */
package com.gallerex.messenger.utils.JSON.messages;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.utils.JSON.JSONconverter;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.DefaultMessage;

public class PictureMessage extends DefaultMessage {
	String imageRemoteUri;
	String imageUri;

	public String getImageRemoteUri() {
		return imageRemoteUri;
	}

	public void setImageRemoteUri(String imageRemoteUri) {
		this.imageRemoteUri = imageRemoteUri;
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}



	/**
	 *
	 * @return  new instance of self type
	 */
	public static JSONconverter newBuilder() {
		// Returns an empty instance typed as JSONconverter; callers cast it to set the URIs.
		return new PictureMessage();
	}

	@Override
	public String getText() {
		return InviApplication.getInstance().getString(R.string.sent_you_a_photo);
	}

	@Override
	public String getSnippetText() {
		return InviApplication.getInstance().getResources().getString(R.string.photo_messgae);
	}

	@Override
	public boolean requiresAcknowledgement() {
		return true;
	}

}
