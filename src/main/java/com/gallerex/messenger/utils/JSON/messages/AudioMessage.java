/*
 * Audio message with a local file path, a remote file path and a duration; its displayed text,
 * snippet and type prefix are read from string resources, and it asks for acknowledgement.
 */
package com.gallerex.messenger.utils.JSON.messages;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.DefaultMessage;

public class AudioMessage extends DefaultMessage {

	private String mFilePath, remoteFilePath;
	private long mDuration;

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		this.mFilePath = filePath;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		this.mDuration = duration;
	}

	@Override
	public String getText() {
		// Reads through the application singleton, so InviApplication must be initialized before
		// this is called.
		return InviApplication.getInstance().getString(R.string.sent_an_audio_message);
	}

	@Override
	public String getSnippetText() {
		return InviApplication.getInstance().getString(R.string.audio);
	}
	@Override
	public String getMessageTypeStringPrefix() {
		// Replaces DefaultMessage's a_prefix resource with an_prefix.
		return InviApplication.getInstance().getString(R.string.an_prefix);
	}

	@Override
	public boolean requiresAcknowledgement() {
		return true;
	}

	public String getRemoteFilePath() {
		return remoteFilePath;
	}

	public void setRemoteFilePath(String remoteFilePath) {
		this.remoteFilePath = remoteFilePath;
	}
}
