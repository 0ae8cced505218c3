package com.gallerex.messenger.chat.inbound;

import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.JSON.messages.AudioMessage;
import com.gallerex.messenger.utils.JSON.messages.PictureMessage;
import com.gallerex.messenger.utils.JSON.messages.VideoMessage;
import com.gallerex.messenger.utils.media.ContentType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the media of received messages (flag 2) into local files, then finalizes them: the
 * flags are cleared and the UI is told.
 */
public final class InboundDriver extends NetworkMessageSender
{
	private static final String	TAG	= InboundDriver.class.getSimpleName();

	public InboundDriver(final ChatDispatcher dispatcher)
	{
		super(dispatcher, false);
	}

	@Override
	protected final int getPriority(final Object item)
	{
		return -1;
	}

	@Override
	protected final boolean shouldRetry(final Object item)
	{
		return true;
	}

	@Override
	protected final boolean processItem(final Object item)
	{
		final MessageDescriptor message = (MessageDescriptor) item;
		final ContentType mime = message.getMimeType();
		if (mime == null || !message.isFlagSet(2)) return true;

		try
		{
			switch (mime)
			{
				case IMAGE_BMP:
				case IMAGE_GIF:
				case IMAGE_JPEG:
				case IMAGE_JPG:
				case IMAGE_PNG:
				{
					final PictureMessage picture = message.asPictureMessage();
					if (isLocal(picture.getImageUri())) break;
					picture.setImageUri(download(picture.getImageRemoteUri(), FileUtils.createImageFile(mime)).getAbsolutePath());
					break;
				}
				case AUDIO_MPEG:
				case AUDIO_MP3:
				case AUDIO_AAC:
				case AUDIO_3GPP:
				{
					final AudioMessage audio = message.asAudioMessage();
					if (isLocal(audio.getFilePath())) break;
					audio.setFilePath(download(audio.getRemoteFilePath(), FileUtils.createAudioFile(mime)).getAbsolutePath());
					break;
				}
				case VIDEO_MP4:
				case VIDEO_3GPP:
				{
					final VideoMessage video = message.asVideoMessage();
					if (isLocal(video.getFilePath())) break;
					video.setFilePath(download(video.getRemoteFilePath(), FileUtils.createVideoFile(mime)).getAbsolutePath());
					break;
				}
				default:
					return true;
			}
		}
		catch (IOException e)
		{
			Logger.error(TAG, e);
			return false;
		}

		message.setAbstractMessage(message.getAbstractMessage());
		if (message.getId() > 0) InviDatabaseHelper.getInstance().updateMessageData(message);
		return true;
	}

	@Override
	protected final void onItemCompleted(final Object item)
	{
		finalizeMessage((MessageDescriptor) item);
	}

	/**
	 * A message whose media can't be downloaded keeps flag 2, so it is downloaded again when its
	 * chat is loaded; the UI still hears of it once.
	 */
	@Override
	protected final void onItemFailed(final Object item)
	{
		final MessageDescriptor message = (MessageDescriptor) item;
		if (message.isFlagSet(32))
		{
			message.clearFlag(32);
			if (message.getId() > 0) InviDatabaseHelper.getInstance().updateMessageFlags(message);
			UIEvents.sendMessageNew(message);
		}
	}

	private static boolean isLocal(final String path)
	{
		return path != null && !path.startsWith("http") && new File(path).length() > 0;
	}

	private static File download(final String remoteUri, final File file) throws IOException
	{
		if (remoteUri == null) throw new IOException("No remote media");
		final HttpURLConnection connection = (HttpURLConnection) new URL(remoteUri).openConnection();
		try
		{
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Download of " + remoteUri + " failed with status " + connection.getResponseCode());
			final InputStream in = connection.getInputStream();
			try
			{
				FileUtils.copyToFile(in, file);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
		return file;
	}
}
