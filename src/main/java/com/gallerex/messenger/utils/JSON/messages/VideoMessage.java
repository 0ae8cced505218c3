/*
 * Video message with a local file path, a thumbnail URI and a remote file path; its displayed text
 * and snippet come from string resources, it asks for acknowledgement, and it keeps
 * DefaultMessage's article prefix, unlike AudioMessage.
 */
package com.gallerex.messenger.utils.JSON.messages;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.DefaultMessage;

public class VideoMessage extends DefaultMessage {

	private String filePath, thumbnailUri;
	private String remoteFilePath;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public String getText() {
		// Fixed text read through the application singleton, so InviApplication must already be
		// initialized.
		return InviApplication.getInstance().getString(R.string.sent_a_video_message);
	}

	@Override
	public String getSnippetText() {
		return InviApplication.getInstance().getString(R.string.video);
	}

	@Override
	public boolean requiresAcknowledgement() {
		return true;
	}

	public String getThumbnailUri() {
		return thumbnailUri;
	}

	public void setThumbnailUri(String thumbnailUri) {
		this.thumbnailUri = thumbnailUri;
	}

	public String getRemoteFilePath() {
		return remoteFilePath;
	}

	public void setRemoteFilePath(String remoteFilePath) {
		this.remoteFilePath = remoteFilePath;
	}
}
