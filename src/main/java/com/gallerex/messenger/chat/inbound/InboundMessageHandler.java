/*
 * Handles each received message as an item of the NetworkMessageSender base. Delivered and read
 * receipts only update the stored status of the original message and stop there. Other
 * non-presence messages may be queued for acknowledgement and get a sender display name, found
 * locally first, then from the contacts service, then from fallbacks. Serializable messages are
 * saved; saved media messages go back to the dispatcher, and the rest are announced to the UI as
 * new. Presence messages get priority 0 instead of -1 and are not retried.
 */
package com.gallerex.messenger.chat.inbound;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.comm.NoCredentialsException;
import com.gallerex.messenger.comm.PostRequest;
import com.gallerex.messenger.comm.ServerHttpRequest;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.JSON.messages.PresenceMessage;
import com.gallerex.messenger.utils.avatar.AvatarUtils;
import com.gallerex.messenger.utils.avatar.DefaultPhotoProvider;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;
import com.gallerex.messenger.utils.media.ContentType;

import java.net.HttpURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles received messages: updates delivery statuses, acknowledges messages, resolves the sender's display name,
 * stores the messages and notifies the UI.
 */
public class InboundMessageHandler extends NetworkMessageSender
{
	private static final String	TAG	= InboundMessageHandler.class.getSimpleName();

	private AckSender ackSender;

	@Override
	protected final int getPriority(final Object item)
	{
		MessageType type = ((MessageDescriptor) item).getType();
		switch (type)
		{
			case Presence:
			case PresenceEnd:
			case GroupPresence:
			case GroupPresenceEnd:
				return 0;
		}

		return -1;
	}

	@Override
	protected final boolean shouldRetry(final Object item)
	{
		MessageType type = ((MessageDescriptor) item).getType();
		switch (type)
		{
			case Presence:
			case PresenceEnd:
			case GroupPresence:
			case GroupPresenceEnd:
				return false;
		}

		return true;
	}

	@Override
	protected final boolean processItem(final Object item)
	{
		return processItem((MessageDescriptor) item);
	}

	/**
	 * Left empty on purpose: the MessageDescriptor overload below does the work, and onItemGivenUp
	 * casts first so it reaches that overload.
	 */
	@Override
	protected final void notifyMessageReceived(Object item)
	{
	}

	@Override
	protected final void onItemCompleted(Object item)
	{
		onItemCompleted((MessageDescriptor) item);
	}

	/**
	 * A message that is given up is still announced and logged as received, through the typed
	 * overload.
	 */
	@Override
	protected final void onItemGivenUp(Object item)
	{
		notifyMessageReceived((MessageDescriptor) item);
	}

	public InboundMessageHandler(final ChatDispatcher dispatcher, final AckSender ackSender)
	{
		// The meaning of the true flag is decided by the base class.
		super(dispatcher, true);
		this.ackSender = ackSender;
	}

	@Override
	protected final void onItemCompleted(final MessageDescriptor descriptor)
	{
		super.onItemCompleted(descriptor);
		// Only incoming, serializable messages are logged as delivered. The same log entry is
		// written for given-up items through notifyMessageReceived.
		if (descriptor.isIncoming() && descriptor.getAbstractMessage().isSerializable())
			InviService.logDelivery("103_MessageReceived", descriptor, null);
	}

	@Override
	protected final void notifyMessageReceived(final MessageDescriptor descriptor)
	{
		super.notifyMessageReceived(descriptor);
		if (descriptor.isIncoming() && descriptor.getAbstractMessage().isSerializable())
		{
			InviService.logDelivery("103_MessageReceived", descriptor, null);
		}
	}

	@SuppressWarnings({ "ConstantConditions", "unchecked" })
	private boolean processItem(final MessageDescriptor descriptor)
	{
		MessageType messageType = descriptor.getType();
		String senderName = null;
		// presence messages skip acknowledgement and sender name resolution
		boolean isPresence = false;

		InviDatabaseHelper databaseHelper = InviDatabaseHelper.getInstance();

		switch (messageType)
		{
			case NewMessage:
			case NewGroupMessage:
				if (descriptor.getMimeType() == ContentType.AUDIO_MPEG || descriptor.getMimeType() == ContentType.AUDIO_MP3
						|| descriptor.getMimeType() == ContentType.AUDIO_AAC || descriptor.getMimeType() == ContentType.AUDIO_3GPP
						|| descriptor.getMimeType() == ContentType.IMAGE_JPEG || descriptor.getMimeType() == ContentType.IMAGE_JPG
						|| descriptor.getMimeType() == ContentType.IMAGE_PNG || descriptor.getMimeType() == ContentType.IMAGE_BMP
						|| descriptor.getMimeType() == ContentType.IMAGE_GIF || descriptor.getMimeType() == ContentType.VIDEO_MP4
						|| descriptor.getMimeType() == ContentType.VIDEO_3GPP)
				{
					// flag 2 marks media messages
					descriptor.setFlag(2);
				}
				break;

			case PresenceEnd:
			case Presence:
			case GroupPresence:
			case GroupPresenceEnd:
				descriptor.setSenderUsername(((PresenceMessage) descriptor.getAbstractMessage()).getUserId());
				isPresence = true;
				break;

			// Receipts change stored statuses only; they are never acknowledged, saved or
			// announced to the UI.
			case DeliveredOneToOneMessage:
			case DeliveredGroupMessage:
				updateDeliveryStatus(descriptor.getExternalId(), descriptor.getSenderUsername(), MessageDeliveryStatus.DELIVERED);
				return true;

			case ReadOneToOneMessage:
			case ReadGroupMessage:
				updateDeliveryStatus(descriptor.getExternalId(), descriptor.getSenderUsername(), MessageDeliveryStatus.READ);
				return true;
		}

		if (!isPresence)
		{
			// Only one-to-one messages that need an acknowledgement get flag 4 and are queued for
			// one. Group messages are marked RECEIVED without an acknowledgement.
			if (descriptor.requiresAcknowledgement() && !descriptor.isGroupMessage())
			{
				descriptor.setFlag(4);
				descriptor.setDeliveryStatus(MessageDeliveryStatus.RECEIVED);
				ackSender.enqueue(descriptor);
			}
			else if (descriptor.isGroupMessage())
			{
				descriptor.setDeliveryStatus(MessageDeliveryStatus.RECEIVED);
			}

			// Local lookup depends on the channel: by uuid for app messages, by normalized phone
			// for SMS or MMS. Other channels skip this step and go straight to the remote lookup.
			if (StringUtils.isNotBlank(descriptor.getSenderUsername()))
			{
				if (descriptor.isInvi())
					//first query by uuid locally
					senderName = InviDatabaseHelper.getDisplayNameByUuid(descriptor.getSenderUsername());
				else if (descriptor.isSmsOrMms())
					senderName = databaseHelper.getDisplayNameByNormalizedPhone(ContactPhotoHelper.normalizePhoneNumber(descriptor.getSenderUsername()));
			}

			//hardcoded display name for the built-in sender "28"
			if (StringUtils.isBlank(senderName) && descriptor.getSenderUsername() != null
					&& descriptor.getSenderUsername().compareTo("28") == 0)
				senderName = "Helper Bot";

			// sender's username is used as the display name if the lookup has no credentials
			if (StringUtils.isBlank(senderName) && descriptor.getSenderUsername() != null)
				try
				{
					senderName = resolveSenderName(descriptor);
				}
				catch (NoCredentialsException e) {
					senderName = descriptor.getSenderUsername();
				}

			// Every non-presence message ends with a non-blank display name, even when all lookups
			// fail.
			if (StringUtils.isBlank(senderName)) senderName = "UNKNOWN";
			descriptor.setSenderDisplayName(senderName);
		}

		boolean messageSaved = false;

		// Stays -1 for non-serializable messages, which are never saved.
		long messageId = -1l;
		if (descriptor.getAbstractMessage().isSerializable())
		{
			messageId = databaseHelper.saveMessage(descriptor, true);
			// The save reports failure with a negative id, so 0 and above count as saved.
			messageSaved = messageId >= 0;

			if (messageSaved)
			{
				descriptor.createPreviews();
				// The lookup uses the saved descriptor's id; a value of 0 is not copied onto the
				// descriptor.
				final Long localTransientId = findLocalTransientId(descriptor.getId());
				if (localTransientId != 0L) descriptor.setLocalTransientId(localTransientId);

				// media messages are handed back to the dispatcher for further processing
				if (descriptor.isFlagSet(2))
				{
					// Flag 32 is added and the method returns early, so the UI is not told about
					// the message here.
					descriptor.setFlag(32);
					((ChatDispatcher) getChatApi()).dispatchInbound(descriptor);
					return true;
				}
			}
		}

		// Non-serializable messages reach the UI without being saved; serializable ones reach it
		// only when the save succeeded.
		if (!descriptor.getAbstractMessage().isSerializable() || messageSaved) UIEvents.sendMessageNew(descriptor);

		return true;
	}

	/**
	 * Resolves a sender's full name from the contacts service. Senders outside the app channel are
	 * first mapped from phone number to user id; app senders already carry their user id. The user
	 * record is then fetched, stored locally, and its name returned. For SMS or MMS senders still
	 * without a name, the result falls back to the local name for the normalized number, or to
	 * that number itself.
	 */
	private static String resolveSenderName(final MessageDescriptor descriptor) throws NoCredentialsException
	{
		String senderId;
		if (descriptor.getChannelType() != ChannelType.INVI)
		{
			try
			{
				final String senderPhone = descriptor.getSenderUsername();
				// The '+' is removed only for the isNumeric check; the request sends the normalized
				// original number.
				final String cleanedPhone = senderPhone != null ? senderPhone.replace("+", "") : null;
				if (cleanedPhone != null && StringUtils.isNumeric(cleanedPhone))
				{
					final JSONObject payload = new JSONObject();
					payload.put("phoneNumber", ContactPhotoHelper.normalizePhoneNumber(senderPhone));
					final PostRequest request = (PostRequest) InviApplication.getInstance().requestFactory
						.post("https://contacts-api.example/v3/contacts", payload.toString()).useDefaultCredentials();
					if (request.execute())
					{
						final int statusCode = request.statusCode;
						// Only 2xx and 3xx statuses are accepted; any other status leaves the
						// sender id null.
						if (statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_BAD_REQUEST)
						{
							try
							{
								final String response = request.getResponseText();
								final JSONObject json = new JSONObject(response);
								// optString yields an empty string, not null, when userId is
								// missing, so the user fetch below still runs with an empty id.
								senderId = json.optString("userId");
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								senderId = null;
							}
						}
						else senderId = null;
					}
					else
					{
						senderId = null;
					}
				}
				else
				{
					senderId = null;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				senderId = null;
			}
		}
		else
		{
			senderId = descriptor.getSenderUsername();
		}

		String senderFullName = null;
		if (senderId != null)
		{
			final ServerHttpRequest request = InviApplication.getInstance().requestFactory
				.get(String.format("https://contacts-api.example/v3/users/%s", senderId))
				.useDefaultCredentials();
			// Only execute() is checked here; the response status is not, so any non-blank body is
			// parsed.
			if (request.execute())
			{
				final String response = request.getResponseText();
				if (StringUtils.isNotBlank(response))
				{
					try
					{
						final JSONObject userResponseJson = new JSONObject(response);
						final UserDescriptor userDescriptor = new UserDescriptor();

						// The parts are joined with a space, so first name "Ann" with a blank last
						// name gives "Ann " rather than a blank string.
						senderFullName = userResponseJson.optString("firstName") + " " + userResponseJson.optString("lastName");

						userDescriptor.displayName = senderFullName;

						// When both name parts are blank, the stored displayName is null while the
						// returned name falls back to the username.
						if (StringUtils.isBlank(userResponseJson.optString("firstName")) && StringUtils.isBlank(userResponseJson.optString("lastName")))
						{
							userDescriptor.displayName = null;
							senderFullName = descriptor.getSenderUsername();
						}

						if (StringUtils.isBlank(senderFullName)) userDescriptor.displayName = senderFullName = "UNKNOWN";

						userDescriptor.username = senderId;
						// The stored phone always starts with "+", even when the response has no
						// phone number.
						userDescriptor.phone = "+" + userResponseJson.optString("phoneNumber");

						if (AvatarUtils.hasUserCoverPhoto(senderId))
							userDescriptor.setCoverPhotoUri(AvatarUtils.getUserCoverPhotoUri(senderId));
						else
							userDescriptor.setCoverPhotoUri(DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri());

						if (AvatarUtils.hasUserChatPhoto(senderId))
							userDescriptor.setChatPhotoUri(AvatarUtils.getUserChatPhotoUri(senderId));
						else
							userDescriptor.setChatPhotoUri(null);

						userDescriptor.setChannelType(ChannelType.INVI);

						// The user is saved on every successful parse, so the next local lookup by
						// uuid can find the name.
						InviDatabaseHelper.getInstance().saveUser(userDescriptor);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		if (StringUtils.isBlank(senderFullName) && descriptor.isSmsOrMms())
		{
			senderFullName = ContactPhotoHelper.normalizePhoneNumber(descriptor.getSenderUsername());
			final String localDisplayName = InviDatabaseHelper.getInstance().getDisplayNameByNormalizedPhone(senderFullName);
			if (!StringUtils.isBlank(localDisplayName)) senderFullName = localDisplayName;
		}

		return senderFullName;
	}

	/**
	 * Returns null when no row in the messages table has this _id, and otherwise the stored
	 * local_transient_id.
	 */
	private static Long findLocalTransientId(final long messageId)
	{
		final SQLiteDatabase db = InviDatabaseHelper.getInstance().getReadableDatabase();
		final String[] projection =
								{
									"local_transient_id",
								};
		final String selection = String.format("%s = ?", "_id");
		final String[] selectionArgs =
										{
											String.valueOf(messageId) };
		Long result = null;
		Cursor cursor = null;
		try
		{
			cursor = db.query("messages", projection, selection, selectionArgs, null, null, null);
			if (cursor.moveToFirst())
			{
				result = cursor.getLong(0);
			}
		}
		finally
		{
			if (null != cursor) cursor.close();
		}
		return result;

	}

	private static void updateDeliveryStatus(final long externalId, final String senderId, final MessageDeliveryStatus newStatus)
	{
		// statuses reported by the current user or the built-in sender "28" are ignored
		if (senderId.compareToIgnoreCase(AppModel.username) != 0 && senderId.compareTo("28") != 0)
		{
			final InviDatabaseHelper dao = InviDatabaseHelper.getInstance();
			final String uuid = dao.getMessageUuidByExternalId(externalId, senderId);
			final MessageDeliveryStatus currentDeliveryStatus = dao.getDeliveryStatusByUuid(uuid);

			// The status only advances to a later enum constant. A null current status, meaning no
			// stored message was found, or a repeated report of the same status changes nothing.
			final boolean needToChange = currentDeliveryStatus != null && currentDeliveryStatus.ordinal() < newStatus.ordinal();
			if (needToChange)
			{
				dao.setDeliveryStatusByUuid(uuid, newStatus);

				// Only the move to DELIVERED also stamps the current time as the message's
				// last-acknowledged time.
				if (newStatus.compareTo(MessageDeliveryStatus.DELIVERED) == 0)
				{
					final boolean updated = dao.updateLastAcknowledged(uuid, System.currentTimeMillis());
					Log.i(TAG, "updateThreadLastAcknowledgedMessage successful=" + updated);
				}

				// A failing UI event is caught, so the status already written stays in place.
				try
				{
					UIEvents.sendDeliveryStatus(uuid, newStatus);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
