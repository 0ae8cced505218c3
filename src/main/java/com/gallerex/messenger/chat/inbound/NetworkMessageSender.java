/*
 * Sends outgoing chat traffic (text, media, presence, read and delivery receipts, group and
 * registration events) to an HTTP messages API and keeps the local database and UI in step with
 * the result. sendMessage picks a request builder by message type. For media it first uploads the
 * attachment and stores the returned remote location on the message and in the database, so a
 * later retry skips the upload. Every request is sent with the current token and username, and on
 * a 2xx reply the server's id is saved as the message's external id. The remaining methods record
 * delivery status, mark SMS or Invi messages read, and finish a message by clearing flags and
 * raising a UI event.
 */
package com.gallerex.messenger.chat.inbound;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.chat.ChatApiClient;
import com.gallerex.messenger.chat.MessageSender;
import com.gallerex.messenger.comm.PostRequest;
import com.gallerex.messenger.comm.ServerHttpRequest;
import com.gallerex.messenger.control.network.NetworkStateListener;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.BitmapUtils;
import com.gallerex.messenger.utils.JSON.messages.AudioMessage;
import com.gallerex.messenger.utils.JSON.messages.PictureMessage;
import com.gallerex.messenger.utils.JSON.messages.PresenceMessage;
import com.gallerex.messenger.utils.JSON.messages.VideoMessage;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.Status;
import com.gallerex.messenger.utils.media.ContentType;

import java.io.File;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public abstract class NetworkMessageSender extends MessageSender implements NetworkStateListener {

  /**
   * Content provider root for the device SMS store; markRead updates rows under it by _id.
   */
  private static final Uri SMS_URI = Uri.parse("content://sms/");

  /**
   * Source of the request factory (chatApi.requests) that every builder in this class uses to
   * create POST and DELETE requests.
   */
  protected final ChatApiClient chatApi;

  /**
   * highPriority is only forwarded to MessageSender; this class does not read it.
   */
  public NetworkMessageSender(ChatApiClient chatApi, boolean highPriority) {
    super(highPriority);
    this.chatApi = chatApi;
  }


  public final ChatApiClient getChatApi() {
    return chatApi;
  }

  /**
   * Does nothing for messages whose abstract message is not serializable. Otherwise it sets the
   * status, logs it, persists it and broadcasts it to the UI by message UUID. The thread snippet
   * is refreshed here only for SEND_FAILED.
   */
  @Override
  protected final void updateDeliveryStatus(MessageDescriptor msg, MessageDeliveryStatus status) {
    if (msg.getAbstractMessage().isSerializable()) {
      msg.setDeliveryStatus(status);

      InviService.logDelivery("102_MessageSent", msg, null);

      InviDatabaseHelper.getInstance().updateDeliveryStatus(msg);

      if (status == MessageDeliveryStatus.SEND_FAILED)
        InviDatabaseHelper.getInstance().updateThreadSnippet(msg);

      UIEvents.sendDeliveryStatus(msg.getMessageUuid(), status);
    }
  }

  /**
   * Refreshes the thread snippet a second time after updateDeliveryStatus, so the snippet changes
   * even for non-serializable messages, which updateDeliveryStatus skips. It always returns false.
   */
  @Override
  protected final boolean markSendFailed(MessageDescriptor msg) {
    updateDeliveryStatus(msg, MessageDeliveryStatus.SEND_FAILED);
    InviDatabaseHelper.getInstance().updateThreadSnippet(msg);

    return false;
  }

  /**
   * Returns true when the request ran and, if the server sent a body, its status was 2xx. It
   * returns false when no request could be built, an upload came back blank, or execution failed.
   * Read and delivered receipts for non-Invi messages return true without touching the network.
   */
  protected final boolean sendMessage(MessageDescriptor msg) {
    final MessageType type = msg.getType();
    
    boolean success = false;
    ServerHttpRequest request = null;
    String postServerResponse = "";

    boolean isGroup = false;

    switch (type) {
      // No break here: a group message falls through into the NewMessage handling with isGroup set
      // to true.
      case NewGroupMessage:
        isGroup = true;
      case NewMessage:
        final ContentType mimeType = msg.getMimeType();
        if (mimeType == null) {
          request = buildMessageRequest(msg, isGroup);
        } else {
          // Every image format is uploaded and announced as JPEG. The original mime type only
          // selects the compression format used for the temporary file.
          final ContentType imgMimeType = ContentType.IMAGE_JPEG;

          switch (mimeType) {
            case IMAGE_JPEG:
            case IMAGE_JPG:
            case IMAGE_PNG:
            case IMAGE_BMP:
            case IMAGE_GIF: {

              boolean isLandscape;
              Bitmap.CompressFormat compressFormat = BitmapUtils.toCompressFormat(mimeType);

              File tempImageFile = null;

              // Obtaining and saving image file to server
              PictureMessage picMsg = (PictureMessage) msg.getAbstractMessage();
              String imageRemoteUri = picMsg.getImageRemoteUri();
              File imgFile = new File(picMsg.getImageUri());

              // A blank remote URI means the image has not been uploaded yet. A non-blank one,
              // stored by an earlier attempt, lets a resend go straight to building the request.
              if (StringUtils.isBlank(imageRemoteUri)) {
                tempImageFile = BitmapUtils.saveTempImageFile(picMsg.getImageUri(), compressFormat);
                // A blank upload result aborts the send with false before any request is built,
                // and the message keeps no remote URI.
                imageRemoteUri = InviService.uploadAttachment(tempImageFile, imgMimeType, msg.getAddress());

                if (StringUtils.isBlank(imageRemoteUri))
                  return false;

                picMsg.setImageRemoteUri(imageRemoteUri);

                msg.setAbstractMessage(picMsg);
                // Persisting the remote URI here means it survives even if the request that
                // follows fails.
                InviDatabaseHelper.getInstance().updateMessageData(msg);
              }

              // Decoding image orientation
              isLandscape = !BitmapUtils.isPortrait(imgFile);
              // The remote URI, JPEG type and orientation go into the JSON body built by the
              // five-argument buildMediaRequest.
              request = buildMediaRequest(imageRemoteUri, imgMimeType, msg.getAddress(), isGroup, isLandscape);

              // The temporary compressed copy is needed only for the upload and is deleted once
              // the request has been built.
              if (tempImageFile != null)
                tempImageFile.delete();

              break;
            }

            case AUDIO_MPEG:
            case AUDIO_AAC:
            case AUDIO_3GPP:
            case AUDIO_MP3: {

              final AudioMessage audioMessage = (AudioMessage) msg.getAbstractMessage();
              String remotePath = audioMessage.getRemoteFilePath();

              // Same upload-once pattern as images, but the file is sent as-is under its own audio
              // mime type, and no orientation is added.
              if (StringUtils.isBlank(remotePath)) {
                remotePath = InviService.uploadAttachment(new File(audioMessage.getFilePath()), mimeType, msg.getAddress());

                if (StringUtils.isBlank(remotePath))
                  return false;

                audioMessage.setRemoteFilePath(remotePath);

                msg.setAbstractMessage(audioMessage);
                InviDatabaseHelper.getInstance().updateMessageData(msg);
              }

              request = buildMediaRequest(remotePath, mimeType, msg.getAddress(), isGroup);

              break;
            }

            case VIDEO_3GPP:
            case VIDEO_MP4: {

              final VideoMessage videoMessage = (VideoMessage) msg.getAbstractMessage();
              String remotePath = videoMessage.getRemoteFilePath();

              // Same upload-once pattern as audio, using the video file path and the video mime
              // type.
              if (StringUtils.isBlank(remotePath)) {
                remotePath = InviService.uploadAttachment(new File(videoMessage.getFilePath()), mimeType, msg.getAddress());

                if (StringUtils.isBlank(remotePath))
                  return false;

                videoMessage.setRemoteFilePath(remotePath);

                msg.setAbstractMessage(videoMessage);
                InviDatabaseHelper.getInstance().updateMessageData(msg);
              }

              request = buildMediaRequest(remotePath, mimeType, msg.getAddress(), isGroup);

              break;
            }

            // Any other mime type is sent as an ordinary JSON message, as if it had no attachment.
            default:
              request = buildMessageRequest(msg, isGroup);
              break;
          }
        }

        break;

      case Presence:{
        final PresenceMessage presence = (PresenceMessage) msg.getAbstractMessage();
        // Presence and PresenceEnd both build the user-scoped request. The DELETE-or-POST choice
        // depends on the presence status, not on which of the two types arrived.
        request = buildPresenceRequest(presence, msg.getAddress(), false);
        break;}

      case PresenceEnd:{
        final PresenceMessage presence = (PresenceMessage) msg.getAbstractMessage();
        request = buildPresenceRequest(presence, msg.getAddress(), false);
        break;}

      case GroupPresence: {
        final PresenceMessage presence = (PresenceMessage) msg.getAbstractMessage();
        // The group variants differ only in passing isGroup=true, which switches to the groups URL
        // and strips the "group_" marker.
        request = buildPresenceRequest(presence, msg.getAddress(), true);
        break;}

      case GroupPresenceEnd:{
        final PresenceMessage presence = (PresenceMessage) msg.getAbstractMessage();
        request = buildPresenceRequest(presence, msg.getAddress(), true);
        break;}

      case ReadOneToOneMessage: {
          /// To skip the current resend operation
          if (!msg.isInvi())
            return true;

          // The external id is stringified with String.valueOf, so a null id becomes the path
          // segment "null".
          request = buildReadRequest(msg.getAddress(), String.valueOf(msg.getExternalId()));
          break;
        }

      case DeliveredOneToOneMessage: {
        /// To skip the current resend operation
        if (!msg.isInvi())
          return true;

        request = buildReceivedRequest(msg.getAddress(), String.valueOf(msg.getExternalId()));
        break;
      }

      case UserRegistration: {
        final String messagesApiUrl = "https://messages-api.example/v3/users/%s/messages";
        final String fetchWsUrl = String.format(messagesApiUrl, msg.getAddress());

        // The message's own JSON content is posted unchanged to the user-scoped messages URL.
        request = chatApi.requests.post(fetchWsUrl, msg.getJSONContent());
        break;
      }

      case GroupCoverEdition:
      case GroupEdition:
      case GroupRemoval:
      case GroupMemberJoining:
      case GroupMemberLeaving:
      case GroupInvitation: {
        final String messagesApiUrl = "https://messages-api.example/v3/users/%s/messages";
        // Group management events are posted to the users URL, keyed by the group address instead
        // of the sender address.
        final String fetchWsUrl = String.format(messagesApiUrl, msg.getGroupAddress());

        request = chatApi.requests.post(fetchWsUrl, msg.getJSONContent());
        break;
      }

      default: {
        final String messagesApiUrl = "https://messages-api.example/v3/users/%s/messages";
        final String fetchWsUrl = String.format(messagesApiUrl, msg.getAddress());

        request = chatApi.requests.post(fetchWsUrl, msg.getJSONContent());
        break;
      }
    }

    // Short-circuit evaluation means a null request, for example from a presence JSON error, gives
    // executed=false without calling setCredentials.
    final boolean executed = request != null && request.setCredentials(AppModel.token, AppModel.username).execute();

    // A response that is not 2xx counts as a failure
    if (executed && request.getResponseText() != null) {
      final int statusCode = request.statusCode;

      // For example, a 201 reply with a body saves the returned id and succeeds, and a 404 with a
      // body leaves success false. An executed request with no response text falls to the else
      // branch and counts as success.
      if (statusCode >= 200 && statusCode < 300) {
        postServerResponse = request.getResponseText();
        saveServerId(msg, postServerResponse);
        success = executed;
      }
    } else {
      success = executed;
    }

    return success;
  }


  /**
   * Returns true unless an Invi read request fails to execute. The SMS path, a null SMS id, a
   * non-2xx Invi reply, or a message that is neither SMS nor Invi all return true.
   */
  protected final boolean markRead(MessageDescriptor message) {
    boolean success = true;

    if (message.isSms()) {
      if (message.getExternalId() != null) {
        // Builds a selection such as "_id = '57'" from the integer value of the external id. The
        // update result is not checked, so zero matched rows still returns true.
        String selection = "_id" + " = '" + message.getExternalId().intValue() + "'";

        ContentValues values = new ContentValues();
        values.put("read", 1);

        ContentResolver contentResolver = InviApplication.getInstance().getContentResolver();
        contentResolver.update(SMS_URI, values, selection, null);
      }

    } else if (message.isInvi()) {

      // Uses the same /read endpoint as a ReadOneToOneMessage, but here the request runs at once
      // instead of going through sendMessage.
      ServerHttpRequest request = buildReadRequest(message.getAddress(), String.valueOf(message.getExternalId()));

      success = request.setCredentials(AppModel.token, AppModel.username).execute();

      if (success) {
        if (request.getResponseText() != null) {
          int statusCode = request.statusCode;
          if (statusCode >= 200 && statusCode < 300) {
            String postServerResponse = request.getResponseText();

            saveServerId(message, postServerResponse);
          }
        }
      }
    }
    return success;
  }


  /**
   * Chooses the groups or users messages URL and posts the message's JSON content unchanged.
   */
  private ServerHttpRequest buildMessageRequest(final MessageDescriptor msg, boolean isGroup) {
    final ServerHttpRequest request;

    final String messagesApiUrl;

    if (isGroup)
      messagesApiUrl = "https://messages-api.example/v3/groups/%s/messages";
    else
      messagesApiUrl = "https://messages-api.example/v3/users/%s/messages";

    final String fetchWsUrl;

    if (isGroup) {
      // The address must contain "group_". For "group_42" the id is "42"; without the marker split
      // returns one element and index 1 throws ArrayIndexOutOfBoundsException.
      String groupAddress = msg.getAddress().split("group_")[1];
      fetchWsUrl = String.format(messagesApiUrl, groupAddress);
    } else {
      fetchWsUrl = String.format(messagesApiUrl, msg.getAddress());
    }

    request = chatApi.requests.post(fetchWsUrl, msg.getJSONContent());

    request.setBaseUrl("https://messages-api.example");

    return request;
  }


  /**
   * Returns null only if building the JSON body throws. sendMessage then treats the send as not
   * executed.
   */
  private ServerHttpRequest buildPresenceRequest(final PresenceMessage presence, String address, boolean isGroup) {
    ServerHttpRequest request = null;
    try {
      String messagesApiUrl = "https://messages-api.example/v3/users/%s/presence";
      if(isGroup)
        messagesApiUrl = "https://messages-api.example/v3/groups/%s/presence";

      // Unlike the split in the other builders, replace removes every "group_" occurrence and
      // leaves an address without the marker unchanged.
      if (isGroup)
        address = address.replace("group_", "");

      final String fetchWsUrl = String.format(messagesApiUrl, address);

      // NOT_IN_CHAT becomes a DELETE on the presence URL. Every other status is a POST.
      if ((presence.getStatus()).compareTo(Status.NOT_IN_CHAT) == 0) {
        request = chatApi.requests.delete(fetchWsUrl);
      } else {
        Status status = presence.getStatus();

        JSONObject jsonPresence = new JSONObject();

        switch (status) {
          case TYPING:
            jsonPresence.put("writing", true);
            break;

          case NOT_TYPING:
            jsonPresence.put("writing", false);
            break;

          // Statuses other than TYPING and NOT_TYPING still post, with an empty JSON object "{}"
          // as the body.
          default:
            break;
        }

        request = chatApi.requests.post(fetchWsUrl, jsonPresence.toString());
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (request != null)
        request.setBaseUrl("https://messages-api.example");

    return request;
  }

  /**
   * Posts a bodyless receipt to /users/{to}/messages/{id}/received.
   */
  final ServerHttpRequest buildReceivedRequest(String toAddress, String messageId) {

    String url = String.format("https://messages-api.example/v3/users/%s/messages/%s/received", toAddress, messageId);
    PostRequest request = chatApi.requests.post(url);
    request.setBaseUrl("https://messages-api.example");

    return request;
  }

  private ServerHttpRequest buildReadRequest(String toAddress, String messageId) {

    String readUrl = String.format("https://messages-api.example/v3/users/%s/messages/%s/read", toAddress, messageId);
    PostRequest request = chatApi.requests.post(readUrl);
    request.setBaseUrl("https://messages-api.example");

    return request;
  }

  /**
   * Used for audio and video. landscape is fixed to false, and it is ignored anyway because
   * orientation is appended only for image types.
   */
  private ServerHttpRequest buildMediaRequest(final String fileMediaRemoteUrl, final ContentType mimeType, String address,
                                              boolean isGroup) {
    return buildMediaRequest(fileMediaRemoteUrl, mimeType, address, isGroup, false);
  }

  @SneakyThrows
  private ServerHttpRequest buildMediaRequest(final String fileMediaRemoteUrl, final ContentType mimeType, String address,
                                              boolean isGroup, boolean landscape) {
    final String messagesApiUrl;
    if(isGroup)
      messagesApiUrl = "https://messages-api.example/v3/groups/%s/messages";
    else
      messagesApiUrl = "https://messages-api.example/v3/users/%s/messages";

    final String fetchWsUrl;
    final JSONObject jsonBody;

    /// Getting a proper API URL
    if (isGroup) {
      String groupAddress = address.split("group_")[1];
      fetchWsUrl = String.format(messagesApiUrl, groupAddress);
    } else {
      fetchWsUrl = String.format(messagesApiUrl, address);
    }

    // The content field is the remote location, plus an orientation suffix for images. For remote
    // "r/abc" and a landscape JPEG it becomes "r/abc&orientation=landscape".
    StringBuilder partBody = new StringBuilder();
    partBody.append(fileMediaRemoteUrl);
    if (mimeType.compareTo(ContentType.IMAGE_JPEG) == 0
            || mimeType.compareTo(ContentType.IMAGE_JPG) == 0
            || mimeType.compareTo(ContentType.IMAGE_BMP) == 0
            || mimeType.compareTo(ContentType.IMAGE_PNG) == 0
            || mimeType.compareTo(ContentType.IMAGE_GIF) == 0) {
      partBody.append("&orientation=").append(landscape ? "landscape" : "portrait");
    }

    jsonBody = new JSONObject();
    jsonBody.put("type", mimeType);
    jsonBody.put("content", partBody.toString());

    return chatApi.requests.post(fetchWsUrl, jsonBody.toString());
  }

  /**
   * Package-visible and static, so it relies only on its arguments and the database singleton. A
   * body that is not a JSON object is logged and ignored.
   */
  static void saveServerId(MessageDescriptor msg, String postServerResponse) {
    try {
      JSONObject jsonMessage = new JSONObject(postServerResponse);
      // optLong returns 0 when "id" is absent or not numeric, and that 0 is what gets stored.
      final Long externalId = jsonMessage.optLong("id");

      if (externalId != null)
        InviDatabaseHelper.getInstance().setExternalId(msg, externalId.longValue());

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Flag 32 is read before it is cleared, so the choice between a new-message and an update event
   * uses its earlier value.
   */
  @Override
  protected final void finalizeMessage(MessageDescriptor msg) {
    msg.clearFlag(2);
    final boolean isPrimarySend = msg.isFlagSet(32);
    msg.clearFlag(32);

    // The cleared flags are persisted before the UI event fires, so listeners that reload from the
    // database see the final flags.
    InviDatabaseHelper.getInstance().updateMessageFlags(msg);

    if (isPrimarySend) {
      UIEvents.sendMessageNew(msg); 
    } else {
      UIEvents.sendMessageUpdate(msg);
    }
  }

}
