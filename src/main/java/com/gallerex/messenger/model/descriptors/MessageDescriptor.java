package com.gallerex.messenger.model.descriptors;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.util.Patterns;

import com.gallerex.messenger.chat.UrlHelper;
import com.gallerex.messenger.chat.model.AbsChatItemModel;
import com.gallerex.messenger.emoji.EmojiHelper;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.utils.EmojiCache;
import com.gallerex.messenger.utils.JSON.JSONconverter;
import com.gallerex.messenger.utils.JSON.messages.AudioMessage;
import com.gallerex.messenger.utils.JSON.messages.BaseMessage;
import com.gallerex.messenger.utils.JSON.messages.PictureMessage;
import com.gallerex.messenger.utils.JSON.messages.TextMessage;
import com.gallerex.messenger.utils.JSON.messages.VideoMessage;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.DefaultMessage;
import com.gallerex.messenger.utils.media.ContentType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * One message of a conversation: the payload (a BaseMessage) plus what the app keeps about it
 * (ids, address, sender, channel, delivery status, flags and previews). A null sender means the
 * message is outgoing. The address is the conversation id: the peer's id or phone, or
 * "group_<id>" for a group.
 */
public class MessageDescriptor extends AbsChatItemModel implements Parcelable {

    public static final Creator<MessageDescriptor> CREATOR = new Creator<MessageDescriptor>() {
        @Override
        public MessageDescriptor createFromParcel(final Parcel source) {
            return new MessageDescriptor(source);
        }

        @Override
        public MessageDescriptor[] newArray(final int size) {
            return new MessageDescriptor[size];
        }
    };

    /**
     * The transport a message goes over: the app's own servers, SMS or MMS. Stored by name.
     */
    public enum ChannelType {
        INVI,
        SMS,
        MMS
    }

    /**
     * Message kinds. The names are stored in the database and equal the server's event type names.
     */
    public enum MessageType {
        NewMessage,
        NewGroupMessage,
        Presence,
        PresenceEnd,
        GroupPresence,
        GroupPresenceEnd,
        ReadOneToOneMessage,
        ReadGroupMessage,
        DeliveredOneToOneMessage,
        DeliveredGroupMessage,
        UserRegistration,
        UserCoverPhotoEdition,
        UserChatPhotoEdition,
        GroupInvitation,
        GroupEdition,
        GroupCoverEdition,
        GroupRemoval,
        GroupMemberJoining,
        GroupMemberLeaving,
        GroupMemberRemoval,
        PreviewOpened,
        PreviewConverted
    }

    /**
     * Delivery states in the order a message moves through them: a status only moves to a later
     * one (see setDeliveryStatus), receipts compare ordinals.
     */
    public enum MessageDeliveryStatus {
        NOT_SENT,
        SEND_FAILED,
        SENT,
        RECEIVED,
        DISSMISED,
        DELIVERED,
        READ
    }

    /**
     * Why a message could not be sent.
     */
    public enum SendingFailureReason {
        FAILED_UPLOAD_ATTACHMENT,
        NO_TELEPHONY_SERVICE
    }

    private long id = -1;
    private long threadId = -1;
    private String messageUuid;
    private long creationTime;
    private MessageDeliveryStatus deliveryStatus;
    private MessageType type;
    private String senderUsername;
    private String senderDisplayName;
    private String address;
    private int flags;
    private ChannelType channelType = ChannelType.INVI;
    private Long externalId;
    private long localTransientId;
    private ContentType mimeType;
    private PreviewDescriptor[] previews;
    private ArrayList<String> linkedMessageUuids;
    private BaseMessage abstractMessage;

    /**
     * Text shown in the chat, with the texts of merged messages appended. Built on first use.
     */
    private transient SpannableStringBuilder spannableText;

    public MessageDescriptor(final BaseMessage abstractMessage, final String senderUsername, final String conversationId) {
        this.abstractMessage = abstractMessage;
        this.senderUsername = senderUsername;
        this.address = conversationId;
        this.creationTime = System.currentTimeMillis();
        this.messageUuid = MessageFactory.generateMessageUuid(creationTime, conversationId);
        this.type = isGroupMessage() ? MessageType.NewGroupMessage : MessageType.NewMessage;
        this.deliveryStatus = isOutgoing() ? MessageDeliveryStatus.NOT_SENT : MessageDeliveryStatus.RECEIVED;
    }

    /**
     * Read order must match writeToParcel.
     */
    MessageDescriptor(final Parcel in) {
        id = in.readLong();
        threadId = in.readLong();
        messageUuid = in.readString();
        creationTime = in.readLong();
        deliveryStatus = readEnum(MessageDeliveryStatus.class, in.readString());
        type = readEnum(MessageType.class, in.readString());
        senderUsername = in.readString();
        senderDisplayName = in.readString();
        address = in.readString();
        flags = in.readInt();
        channelType = readEnum(ChannelType.class, in.readString());
        externalId = in.readInt() == 1 ? in.readLong() : null;
        localTransientId = in.readLong();
        mimeType = readEnum(ContentType.class, in.readString());
        final int previewCount = in.readInt();
        if (previewCount >= 0) {
            previews = new PreviewDescriptor[previewCount];
            for (int i = 0; i < previewCount; i++) {
                previews[i] = new PreviewDescriptor(in);
                previews[i].setMessage(this);
            }
        }
        final int linkedCount = in.readInt();
        if (linkedCount >= 0) {
            linkedMessageUuids = new ArrayList<>(linkedCount);
            for (int i = 0; i < linkedCount; i++) {
                linkedMessageUuids.add(in.readString());
            }
        }
        final String messageClass = in.readString();
        final String messageJson = in.readString();
        if (messageClass != null) {
            try {
                abstractMessage = (BaseMessage) JSONconverter.fromJSON(messageJson, Class.forName(messageClass));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(id);
        dest.writeLong(threadId);
        dest.writeString(messageUuid);
        dest.writeLong(creationTime);
        dest.writeString(deliveryStatus != null ? deliveryStatus.name() : null);
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(senderUsername);
        dest.writeString(senderDisplayName);
        dest.writeString(address);
        dest.writeInt(this.flags);
        dest.writeString(channelType != null ? channelType.name() : null);
        dest.writeInt(externalId != null ? 1 : 0);
        if (externalId != null) {
            dest.writeLong(externalId);
        }
        dest.writeLong(localTransientId);
        dest.writeString(mimeType != null ? mimeType.name() : null);
        dest.writeInt(previews != null ? previews.length : -1);
        if (previews != null) {
            for (PreviewDescriptor preview : previews) {
                preview.writeToParcel(dest, flags);
            }
        }
        dest.writeInt(linkedMessageUuids != null ? linkedMessageUuids.size() : -1);
        if (linkedMessageUuids != null) {
            for (String uuid : linkedMessageUuids) {
                dest.writeString(uuid);
            }
        }
        dest.writeString(abstractMessage != null ? abstractMessage.getClass().getName() : null);
        dest.writeString(abstractMessage != null ? abstractMessage.buildJSONobject(abstractMessage.getClass()) : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static <E extends Enum<E>> E readEnum(final Class<E> enumType, final String name) {
        return name != null ? Enum.valueOf(enumType, name) : null;
    }

    //###################################################################
    // Chat list item
    //###################################################################

    @Override
    public MessageDescriptor getMessage() {
        return this;
    }

    @Override
    public String getLookupKey() {
        return messageUuid;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isIncoming() {
        return !isOutgoing();
    }

    public boolean isOutgoing() {
        return senderUsername == null;
    }

    /**
     * True when the current user wrote the message.
     */
    public boolean isMe() {
        return isOutgoing() || senderUsername.equalsIgnoreCase(Settings.account.getUsername());
    }

    //###################################################################
    // Ids and addressing
    //###################################################################

    @Override
    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(final long threadId) {
        this.threadId = threadId;
    }

    public String getMessageUuid() {
        return messageUuid;
    }

    public void setMessageUuid(final String messageUuid) {
        this.messageUuid = messageUuid;
    }

    /**
     * Appends a part name so that the parts of one MMS get distinct uuids.
     */
    public void addPostFixToMessageUUID(final String postfix) {
        messageUuid = messageUuid + "_" + postfix;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    /**
     * The group id of a group conversation: the address without its "group_" prefix.
     */
    public String getGroupAddress() {
        return address != null && address.startsWith(MessageFactory.GROUP_PREFIX)
                ? address.substring(MessageFactory.GROUP_PREFIX.length()) : address;
    }

    public boolean isGroupMessage() {
        return address != null && address.startsWith(MessageFactory.GROUP_PREFIX);
    }

    public Long getExternalId() {
        return externalId;
    }

    public void setExternalId(final Long externalId) {
        this.externalId = externalId;
    }

    public long getLocalTransientId() {
        return localTransientId;
    }

    public void setLocalTransientId(final long localTransientId) {
        this.localTransientId = localTransientId;
    }

    public ArrayList<String> getLinkedMessageUuids() {
        return linkedMessageUuids;
    }

    /**
     * Records a message whose text was merged into this one's chat row.
     */
    public void addLinkedMessageUuid(final MessageDescriptor message) {
        if (linkedMessageUuids == null) {
            linkedMessageUuids = new ArrayList<>();
        }
        linkedMessageUuids.add(message.getMessageUuid());
    }

    //###################################################################
    // Sender
    //###################################################################

    public String getSenderUsername() {
        return senderUsername;
    }

    public void setSenderUsername(final String senderUsername) {
        this.senderUsername = senderUsername;
    }

    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    public void setSenderDisplayName(final String senderDisplayName) {
        this.senderDisplayName = senderDisplayName;
    }

    /**
     * The first word of the sender's display name, or null when there is none.
     */
    public String getSenderFirstName() {
        if (senderDisplayName == null || senderDisplayName.trim().length() == 0) {
            return null;
        }
        return senderDisplayName.trim().split("\\s+")[0];
    }

    //###################################################################
    // Channel
    //###################################################################

    public ChannelType getChannelType() {
        return channelType;
    }

    public void setChannelType(final ChannelType channelType) {
        this.channelType = channelType;
    }

    public boolean isInvi() {
        return channelType == ChannelType.INVI;
    }

    public boolean isSms() {
        return channelType == ChannelType.SMS;
    }

    public boolean isMms() {
        return channelType == ChannelType.MMS;
    }

    public boolean isSmsOrMms() {
        return isSms() || isMms();
    }

    //###################################################################
    // State
    //###################################################################

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(final long creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Sets the creation time and derives a new uuid from it.
     */
    public void setCreationTimeAndUpdateUUID(final long creationTime) {
        this.creationTime = creationTime;
        this.messageUuid = MessageFactory.generateMessageUuid(creationTime, address);
    }

    public MessageType getType() {
        return type;
    }

    public void setType(final MessageType type) {
        this.type = type;
    }

    public MessageDeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    /**
     * Moves the status forward only: a status earlier than the current one is ignored.
     */
    public void setDeliveryStatus(final MessageDeliveryStatus deliveryStatus) {
        if (this.deliveryStatus == null || deliveryStatus == null
                || deliveryStatus.ordinal() >= this.deliveryStatus.ordinal()) {
            this.deliveryStatus = deliveryStatus;
        }
    }

    /**
     * Sets the status whatever the current one is (a resend goes back to NOT_SENT).
     */
    public void forceSetDeliveryStatus(final MessageDeliveryStatus deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(final int flags) {
        this.flags = flags;
    }

    public void setFlag(final int flag) {
        flags |= flag;
    }

    public void clearFlag(final int flag) {
        flags &= ~flag;
    }

    public boolean isFlagSet(final int flag) {
        return (flags & flag) == flag;
    }

    //###################################################################
    // Content
    //###################################################################

    public BaseMessage getAbstractMessage() {
        return abstractMessage;
    }

    public void setAbstractMessage(final BaseMessage abstractMessage) {
        this.abstractMessage = abstractMessage;
        this.spannableText = null;
    }

    public PictureMessage asPictureMessage() {
        return (PictureMessage) abstractMessage;
    }

    public VideoMessage asVideoMessage() {
        return (VideoMessage) abstractMessage;
    }

    public AudioMessage asAudioMessage() {
        return (AudioMessage) abstractMessage;
    }

    public ContentType getMimeType() {
        return mimeType;
    }

    public void setMimeType(final ContentType mimeType) {
        this.mimeType = mimeType;
    }

    public boolean requiresAcknowledgement() {
        return abstractMessage != null && abstractMessage.requiresAcknowledgement();
    }

    /**
     * The message's text, or null for payloads without one.
     */
    public String getText() {
        return abstractMessage instanceof DefaultMessage ? ((DefaultMessage) abstractMessage).getText() : null;
    }

    /**
     * Short text for the inbox row.
     */
    public String getSnippet() {
        return abstractMessage instanceof DefaultMessage ? ((DefaultMessage) abstractMessage).getSnippetText() : null;
    }

    /**
     * Text of a notification for this message.
     */
    public String getNotificationsSnippet() {
        return getText();
    }

    public String getSearchableContent() {
        return abstractMessage instanceof DefaultMessage ? ((DefaultMessage) abstractMessage).getSearchableContent() : null;
    }

    /**
     * The text shown in the chat, with emoji spans and the texts of messages merged into this
     * row. Built once; refresh builds it again from the message's own text.
     */
    public CharSequence getSpannableText(final boolean refresh) {
        if (spannableText == null || refresh) {
            final String text = getText();
            spannableText = new SpannableStringBuilder(text != null ? text : "");
            applyEmojis(spannableText);
        }
        return spannableText;
    }

    /**
     * Appends the text of a merged message on a new line.
     */
    public void addSpannableText(final CharSequence text) {
        getSpannableText(false);
        spannableText.append('\n').append(text);
    }

    private static void applyEmojis(final SpannableStringBuilder text) {
        EmojiHelper.getInstance().applyEmojis(text);
        EmojiCache.getInstance().applyEmojis(text);
    }

    /**
     * The payload as stored in the database: the UTF-8 JSON that MessageFactory.createMessage reads
     * back.
     */
    public byte[] toDatabaseBlob() {
        try {
            return abstractMessage.buildJSONobject(abstractMessage.getClass()).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The body sent to the messages API: {"type": mime, "content": text} for texts, the payload's
     * JSON for other messages.
     */
    public String getJSONContent() {
        if (abstractMessage instanceof TextMessage) {
            try {
                final JSONObject json = new JSONObject();
                if (mimeType != null) {
                    json.put("type", mimeType.toString());
                }
                json.put("content", getText());
                return json.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return abstractMessage.buildJSONobject(abstractMessage.getClass());
    }

    //###################################################################
    // Previews
    //###################################################################

    public PreviewDescriptor[] getPreviews() {
        return previews;
    }

    public void setPreviews(final PreviewDescriptor[] previews) {
        this.previews = previews;
    }

    /**
     * Builds the previews of a text message from its content type and links: a YouTube video, a
     * map, a 2048 game, a site-specific page or a web page. Previews already set are kept.
     */
    public void createPreviews() {
        if ((previews != null && previews.length > 0) || !(abstractMessage instanceof TextMessage)) {
            return;
        }
        final String text = getText();
        if (text == null || text.length() == 0) {
            return;
        }
        final ArrayList<PreviewDescriptor> created = new ArrayList<>();
        final PreviewDescriptor.PreviewType webAppType = webAppPreviewType(mimeType);
        if (mimeType == ContentType.LOCATION) {
            created.add(PreviewDescriptor.createMapPagePreview(this));
        } else if (mimeType == ContentType.GAME) {
            created.add(PreviewDescriptor.create2048Preview(this));
        } else if (mimeType == ContentType.YOUTUBE) {
            final Matcher youtube = UrlHelper.YOUTUBE_PATTERN.matcher(text);
            created.add(PreviewDescriptor.createYouTubePreview(this, youtube.find() ? youtube.group(10) : text));
        } else if (webAppType != null) {
            created.add(PreviewDescriptor.createWebAppPagePreview(this, text, webAppType));
        } else {
            final Matcher links = Patterns.WEB_URL.matcher(text);
            while (links.find()) {
                final String link = links.group();
                final Matcher youtube = UrlHelper.YOUTUBE_PATTERN.matcher(link);
                if (youtube.matches()) {
                    created.add(PreviewDescriptor.createYouTubePreview(this, youtube.group(10)));
                } else {
                    created.add(PreviewDescriptor.createWebPagePreview(this, UrlHelper.normalizeUrl(link)));
                }
            }
        }
        if (created.size() > 0) {
            previews = created.toArray(new PreviewDescriptor[created.size()]);
        }
    }

    private static PreviewDescriptor.PreviewType webAppPreviewType(final ContentType mimeType) {
        if (mimeType == null) {
            return null;
        }
        switch (mimeType) {
            case FACEBOOK:
                return PreviewDescriptor.PreviewType.FACEBOOK;
            case TWITTER:
                return PreviewDescriptor.PreviewType.TWITTER;
            case BUZZFEED:
                return PreviewDescriptor.PreviewType.BUZZFEED;
            case NINEGAG:
                return PreviewDescriptor.PreviewType.NINEGAG;
            case REDDIT:
                return PreviewDescriptor.PreviewType.REDDIT;
            case TUMBLR:
                return PreviewDescriptor.PreviewType.TUMBLR;
            case NYTIMES:
                return PreviewDescriptor.PreviewType.NYTIMES;
            case WSJ:
                return PreviewDescriptor.PreviewType.WSJ;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return "MessageDescriptor{id=" + id + ", threadId=" + threadId + ", uuid=" + messageUuid
                + ", type=" + type + ", status=" + deliveryStatus + ", channel=" + channelType
                + ", address=" + address + ", sender=" + senderUsername + ", externalId=" + externalId
                + ", mime=" + mimeType + ", flags=" + flags + "}";
    }
}
