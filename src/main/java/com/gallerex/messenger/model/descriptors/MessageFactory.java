/*
 * Builds MessageDescriptor objects around typed message payloads, either by parsing received JSON
 * text or by filling a new payload in code. For received text, createAbstractMessage picks the
 * payload class from the message type and then from the content type. For new messages, the newXxx
 * helpers fill a payload. Every path ends in createMessage(BaseMessage, ...), which rejects a null
 * payload; callers then set type, content type, channel type or external id on the result. The
 * class keeps no state of its own, but the GROUP_PREFIX convention is used both to build group
 * conversation ids and to recognise them.
 */
package com.gallerex.messenger.model.descriptors;

import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.utils.JSON.messages.AudioMessage;
import com.gallerex.messenger.utils.JSON.messages.BaseMessage;
import com.gallerex.messenger.utils.JSON.messages.GroupSystemMessage;
import com.gallerex.messenger.utils.JSON.messages.PictureMessage;
import com.gallerex.messenger.utils.JSON.messages.PresenceMessage;
import com.gallerex.messenger.utils.JSON.messages.ReadMessage;
import com.gallerex.messenger.utils.JSON.messages.SilentMessage;
import com.gallerex.messenger.utils.JSON.messages.TextMessage;
import com.gallerex.messenger.utils.JSON.messages.VideoMessage;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.Status;
import com.gallerex.messenger.utils.DeviceUtils;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.TimeUtils;
import com.gallerex.messenger.utils.media.AudioPlayer;
import com.gallerex.messenger.utils.media.ContentType;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

public class MessageFactory {

    /**
     * Log tag, used when a forward is asked for with no message.
     */
    private static final String TAG = "MessageFactory";
    /**
     * Marks a conversation id as a group: newGroupSystemMessage prepends it to the group id, and
     * newPresenceMessage tests for it to pick the group presence types.
     */
    public static final String GROUP_PREFIX = "group_";

    /**
     * Single entry point that every other factory method goes through; it only checks the payload
     * for null and leaves type, content type and channel settings to the caller.
     */
    public static MessageDescriptor createMessage( BaseMessage abstractMessage,
                                                   String sender,
                                                   String conversationId){
        if (abstractMessage == null) {
            throw new IllegalArgumentException("null message");
        }

        return new MessageDescriptor( abstractMessage,
                sender,
                conversationId);
    }

    public static MessageDescriptor createMessage( byte[] messageContent,
                                                   String sender,
                                                   String conversationId,
                                                   MessageDescriptor.MessageType messageType,
                                                   ContentType mimeType) throws UnsupportedEncodingException {

        // The bytes are decoded as UTF-8 before parsing; UTF-8 is always available, so the
        // declared UnsupportedEncodingException does not occur in practice. A null array fails
        // here with a NullPointerException.
        BaseMessage abstractMessage = createAbstractMessage( messageType, mimeType, new String(messageContent, "UTF-8") );
        MessageDescriptor descriptor = createMessage(abstractMessage, sender, conversationId);
        // Type and content type are stored on the descriptor after construction, so the descriptor
        // carries the same values that chose the payload class.
        descriptor.setType(messageType);
        descriptor.setMimeType(mimeType);
        return descriptor;
    }

    public static BaseMessage createAbstractMessage( MessageDescriptor.MessageType messageType, ContentType mimeType, String message) {

        BaseMessage abstractMessage;

        // A null messageType makes this switch throw a NullPointerException before any case is
        // tried.
        switch (messageType) {

            case NewMessage:
            case NewGroupMessage:

                // Without a content type, the body is always parsed as plain text.
                if(mimeType == null) {
                    abstractMessage = TextMessage.fromJSON(message, TextMessage.class);
                }

                else
                {
                    switch(mimeType) {

                        case IMAGE_JPEG:
                        case IMAGE_JPG:
                        case IMAGE_BMP:
                        case IMAGE_PNG:
                        case IMAGE_GIF:
                            abstractMessage = PictureMessage.fromJSON(message, PictureMessage.class);
                            break;

                        case AUDIO_AAC:
                        case AUDIO_MP3:
                        case AUDIO_3GPP:
                        case AUDIO_MPEG:
                            abstractMessage = AudioMessage.fromJSON(message, AudioMessage.class);
                            break;

                        case VIDEO_MP4:
                        case VIDEO_3GPP:
                            abstractMessage = VideoMessage.fromJSON(message, VideoMessage.class);
                            break;

                        // Content types not listed above, for example a document type, fall back
                        // to text parsing rather than failing.
                        default:
                            abstractMessage = TextMessage.fromJSON(message, TextMessage.class);
                    }
                }
                break;

            case Presence:
            case PresenceEnd:
            case GroupPresence:
            case GroupPresenceEnd:
                abstractMessage = PresenceMessage.fromJSON(message, PresenceMessage.class);
                break;

            case ReadGroupMessage:
            case ReadOneToOneMessage:
                abstractMessage = ReadMessage.fromJSON(message, ReadMessage.class);
                break;

            case DeliveredGroupMessage:
            case DeliveredOneToOneMessage:
                abstractMessage = SilentMessage.fromJSON(message, SilentMessage.class);
                break;

            case GroupMemberJoining:
            case GroupMemberLeaving:
            case GroupMemberRemoval:
            case GroupRemoval:
            case GroupEdition:
            case GroupCoverEdition:
                abstractMessage = GroupSystemMessage.fromJSON(message, GroupSystemMessage.class);
                break;

            // Any message type with no case here is rejected, so each new type needs a matching
            // case before it can be parsed.
            default:
                throw new IllegalArgumentException("Did you handle the message type in your factory?");
        }

        return abstractMessage;
    }

    /**
     * Returns null, after logging, when given null, so callers must check the result.
     */
    public static MessageDescriptor createForwardedMessage( MessageDescriptor message ) {

        MessageDescriptor copy = null;

        if (message == null) {
            Logger.log(TAG, "createForwardedMessage received empty message");
        }
        else
        {
            // The copy gets the original's payload object, sender and address; type, channel type
            // and other fields are not carried over here.
            copy = MessageFactory.createMessage( message.getAbstractMessage(),
                    message.getSenderUsername(),
                    message.getAddress());

            copy.setMimeType(message.getMimeType());
        }

        return copy;
    }

    public static MessageDescriptor createForwardedOutgoingMessage( MessageDescriptor message) {

        // The sender is cleared on the input message while it is copied, so the copy is built as
        // outgoing, and then given back. The input must not be null, because the copy is used
        // without a null check.
        String sender = message.getSenderUsername();
        message.setSenderUsername(null);
        // With the sender cleared, the copy is constructed with a null sender.
        MessageDescriptor outgoingMessage = MessageFactory.createForwardedMessage(message);
        message.setSenderUsername(sender);
        // The display name is cleared as well, so no trace of the original sender stays on the
        // forwarded copy.
        outgoingMessage.setSenderUsername(null);
        outgoingMessage.setSenderDisplayName(null);

        // These fields are copied explicitly because createForwardedMessage only carries payload,
        // sender, address and content type.
        outgoingMessage.setChannelType(message.getChannelType());
        outgoingMessage.setMimeType(message.getMimeType());
        outgoingMessage.setAddress(message.getAddress());
        outgoingMessage.setType(message.getType());

        return outgoingMessage;
    }

    public static MessageDescriptor newPictureMessage(String fileLocalUri,
                                                      String fileRemoteUri,
                                                      String sender,
                                                      String conversationId,
                                                      ContentType mimeType) {

        // newBuilder returns a base type and is cast to the concrete payload class; the same
        // pattern appears in the other newXxx helpers.
        PictureMessage builder = (PictureMessage) PictureMessage.newBuilder();

        // Blank or null URIs are left unset on the payload instead of being stored as empty
        // strings.
        if(StringUtils.isNotBlank(fileLocalUri)) {
            builder.setImageUri(fileLocalUri);
        }

        if(StringUtils.isNotBlank(fileRemoteUri)) {
            builder.setImageRemoteUri(fileRemoteUri);
        }

        MessageDescriptor descriptor = MessageFactory.createMessage( builder,
                sender,
                conversationId);

        // Picture, audio and video descriptors all get flag 1; text, presence, read, group system
        // and delivery descriptors are not given a flag here.
        descriptor.setFlag( 1 );
        descriptor.setMimeType( mimeType );

        return descriptor;
    }

    public static MessageDescriptor newAudioMessage(String filename,
                                                    String remoteFileName,
                                                    long duration,
                                                    String sender,
                                                    String conversationId) {

        AudioMessage builder = new AudioMessage();

        if(StringUtils.isNotBlank(filename)) {
            builder.setFilePath(filename);

            // A duration of -1 asks for it to be measured from the local file. For example,
            // filename "a.aac" with -1 reads the player's duration, but a blank filename keeps -1
            // as the stored duration.
            if(duration == -1) {

                AudioPlayer.initialize();
                duration = AudioPlayer.getDuration(filename);
            }
        }

        builder.setDuration(duration);
        builder.setRemoteFilePath(remoteFileName);

        MessageDescriptor descriptor = MessageFactory.createMessage( builder,
                sender,
                conversationId);

        descriptor.setFlag( 1 );
        // The content type is always AUDIO_MPEG, whatever the file's real format.
        descriptor.setMimeType( ContentType.AUDIO_MPEG );

        return descriptor;
    }

    public static MessageDescriptor newVideoMessage(String filename,
                                                    String remoteFileName,
                                                    String sender,
                                                    String conversationId,
                                                    ContentType mimetype,
                                                    String thumbnailUri) {

        VideoMessage builder = new VideoMessage();
        // Unlike the picture helper, these values are stored as given, even when null or blank.
        builder.setFilePath( filename );
        builder.setRemoteFilePath(remoteFileName);
        builder.setThumbnailUri(thumbnailUri);

        MessageDescriptor descriptor = MessageFactory.createMessage( builder,
                sender,
                conversationId);

        descriptor.setFlag(1);
        descriptor.setMimeType( mimetype );

        return descriptor;
    }

    /**
     * Joins the device id, timestamp, the int from TimeUtils.nextNonNegativeInt and the
     * conversation id with underscores. For example, device id "abc", timestamp 1000, int 42 and
     * conversation "bob" give "abc_1000_42_bob". A null conversation id drops the last part,
     * giving "abc_1000_42".
     */
    public static String generateMessageUuid( long firstTimestamp, String conversationId ) {
        String salt = (conversationId != null) ? "_" + conversationId : "";
        return DeviceUtils.getAndroidId() + "_" +
                firstTimestamp + "_" +
                Integer.toString(TimeUtils.nextNonNegativeInt()) +
                salt;
    }

    /**
     * Only the text and addressing are set; type and channel type are left as the descriptor's
     * constructor sets them.
     */
    public static MessageDescriptor newTextMessage( String senderUserName, String text, String conversationId) {
        TextMessage builder = (TextMessage) TextMessage.newBuilder();
        builder.setText(text);

        return MessageFactory.createMessage( builder,
                senderUserName, conversationId );
    }

    public static MessageDescriptor newPresenceMessage( Status status, String sender, String conversationId, boolean isGroup) {

        PresenceMessage presenceMessageBuilder = (PresenceMessage) PresenceMessage.newBuilder();
        presenceMessageBuilder.setStatus( status );

        String userIdToSet;

        // In a one-to-one conversation whose id is not the local user's name, the presence is
        // about the conversation partner. For example, id "alice" with local user "me" sets userId
        // "alice". In a group, or when the id equals the local username, the sender is used. A
        // null conversationId throws here.
        if(!conversationId.equals(AppModel.username) && !isGroup) {
            userIdToSet = conversationId;
        }
        else {
            userIdToSet = sender;
        }

        presenceMessageBuilder.setUserId( userIdToSet );

        MessageDescriptor descriptor = MessageFactory.createMessage( presenceMessageBuilder,
                sender, conversationId );

        // A null status throws a NullPointerException at this switch.
        switch(status) {

            case TYPING:
            case IN_CHAT:
            case NOT_TYPING:

                // group conversation
                if (conversationId.startsWith(GROUP_PREFIX)) {
                    descriptor.setType(MessageDescriptor.MessageType.GroupPresence);
                }
                else {
                    descriptor.setType(MessageDescriptor.MessageType.Presence);
                }

                descriptor.setChannelType(MessageDescriptor.ChannelType.INVI);
                break;

            case NOT_IN_CHAT:

                // group conversation
                if (conversationId.startsWith(GROUP_PREFIX)) {
                    descriptor.setType(MessageDescriptor.MessageType.GroupPresenceEnd);
                }
                else {
                    descriptor.setType(MessageDescriptor.MessageType.PresenceEnd);
                }

                descriptor.setChannelType(MessageDescriptor.ChannelType.INVI);
                break;

            // Other statuses only get the channel type; the message type stays as the constructor
            // set it.
            default:
                descriptor.setChannelType(MessageDescriptor.ChannelType.INVI);
                break;
        }

        return descriptor;
    }

    /**
     * The read receipt has an empty payload; the id of the message being acknowledged travels as
     * the descriptor's external id.
     */
    public static MessageDescriptor newMessageReadMessage( String senderUsername, Long messageId, String conversationId ) {

        ReadMessage builder = (ReadMessage) ReadMessage.newBuilder();

        MessageDescriptor descriptor = MessageFactory.createMessage( builder, senderUsername, conversationId);
        descriptor.setExternalId(messageId);
        // The type is always the one-to-one read type, whatever the conversationId.
        descriptor.setType(MessageDescriptor.MessageType.ReadOneToOneMessage);

        return descriptor;
    }

    public static MessageDescriptor newGroupSystemMessage( MessageDescriptor.MessageType messageType, String groupId, UserDescriptor issuer, UserDescriptor target, String title ) {

        GroupSystemMessage builder = (GroupSystemMessage) GroupSystemMessage.newBuilder();
        builder.setType( messageType );
        builder.setGroupId(groupId);
        builder.setByUser(issuer);
        builder.setMemberUser(target);
        builder.setName( title );

        // The issuer must not be null, since its username becomes the sender. The conversation id
        // is built from the group id, so group "42" gives "group_42".
        MessageDescriptor descriptor = MessageFactory.createMessage( builder, issuer.getUserName(),
                GROUP_PREFIX + groupId );
        descriptor.setType(messageType);
        descriptor.setChannelType( MessageDescriptor.ChannelType.INVI);
        // The external id is cleared explicitly, so the descriptor carries no id at all.
        descriptor.setExternalId(null);

        return descriptor;
    }

    /**
     * The delivery acknowledgement carries an empty silent payload; the acknowledged message id
     * goes in the external id, and the type is always the one-to-one delivered type.
     */
    public static MessageDescriptor newAckReceivedMessage( String senderUsername, Long messageId, String conversationId ) {

        MessageDescriptor descriptor = MessageFactory.createMessage( (SilentMessage) SilentMessage.newBuilder(),
                senderUsername, conversationId);

        descriptor.setExternalId( messageId );
        descriptor.setChannelType(MessageDescriptor.ChannelType.INVI);
        descriptor.setType(MessageDescriptor.MessageType.DeliveredOneToOneMessage);

        return descriptor;
    }
}
