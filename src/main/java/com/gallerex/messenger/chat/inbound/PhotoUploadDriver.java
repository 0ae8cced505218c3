package com.gallerex.messenger.chat.inbound;

import android.content.Context;

import com.gallerex.messenger.storage.RemoteStorage;
import com.gallerex.messenger.utils.Logger;

import java.io.File;

/**
 * Uploads photos (group covers) to the remote storage. An entry reads
 * "remoteUri|localUri|baseRemoteUri|confirm|delete", the last two as 1 or 0.
 */
public final class PhotoUploadDriver extends MessageDriver
{
	public PhotoUploadDriver(final ChatDispatcher owner, final Context context, final String queueName)
	{
		super(owner, context, queueName);
	}

	@Override
	protected final boolean processEntry(final String entry)
	{
		final String[] parts = entry.split("\\|");
		if (parts.length < 5)
		{
			Logger.warn("InviMessageDriver", "Dropped malformed photo upload " + entry);
			return true;
		}
		final File file = new File(parts[1]);
		// a photo already uploaded and deleted, or never written, has nothing left to send
		if (!file.exists()) return true;

		final String mimeType = parts[1].toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
		final boolean delete = "1".equals(parts[4]);
		return RemoteStorage.getInstance().putObject(parts[0], mimeType, file, parts[2], delete).success;
	}
}
