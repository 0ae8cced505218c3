package com.gallerex.messenger.chat.inbound;

import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.JSON.messages.AudioMessage;
import com.gallerex.messenger.utils.JSON.messages.PictureMessage;
import com.gallerex.messenger.utils.JSON.messages.VideoMessage;
import com.gallerex.messenger.utils.media.ContentType;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores the media of a message on the attachment storage without sending the message: the file
 * is uploaded and its remote location kept in the message.
 */
public final class MediaUploader extends NetworkMessageSender
{
	public MediaUploader(final ChatDispatcher dispatcher)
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
		if (mime == null) return true;

		switch (mime)
		{
			case IMAGE_BMP:
			case IMAGE_GIF:
			case IMAGE_JPEG:
			case IMAGE_JPG:
			case IMAGE_PNG:
			{
				final PictureMessage picture = message.asPictureMessage();
				if (!StringUtils.isBlank(picture.getImageRemoteUri())) return true;
				final String remote = InviService.uploadAttachment(new File(picture.getImageUri()), mime, message.getAddress());
				if (StringUtils.isBlank(remote)) return false;
				picture.setImageRemoteUri(remote);
				break;
			}
			case AUDIO_MPEG:
			case AUDIO_MP3:
			case AUDIO_AAC:
			case AUDIO_3GPP:
			{
				final AudioMessage audio = message.asAudioMessage();
				if (!StringUtils.isBlank(audio.getRemoteFilePath())) return true;
				final String remote = InviService.uploadAttachment(new File(audio.getFilePath()), mime, message.getAddress());
				if (StringUtils.isBlank(remote)) return false;
				audio.setRemoteFilePath(remote);
				break;
			}
			case VIDEO_MP4:
			case VIDEO_3GPP:
			{
				final VideoMessage video = message.asVideoMessage();
				if (!StringUtils.isBlank(video.getRemoteFilePath())) return true;
				final String remote = InviService.uploadAttachment(new File(video.getFilePath()), mime, message.getAddress());
				if (StringUtils.isBlank(remote)) return false;
				video.setRemoteFilePath(remote);
				break;
			}
			default:
				return true;
		}

		message.setAbstractMessage(message.getAbstractMessage());
		if (message.getId() > 0) InviDatabaseHelper.getInstance().updateMessageData(message);
		return true;
	}

	/**
	 * Media that can't be stored leaves the message as it is.
	 */
	@Override
	protected final void onItemFailed(final Object item)
	{
	}
}
