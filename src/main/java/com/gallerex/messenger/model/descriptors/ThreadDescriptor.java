/*
 * Holds the list-level state of one conversation thread: its id and address, title, snippet,
 * draft, read and seen markers, group membership and flags. It also folds incoming or outgoing
 * messages into that state. update() is the main path: a message may retitle the thread, move it
 * onto the INVI channel, rebuild the snippet, adjust group membership or closed state, unarchive
 * it and advance lastModifiedDate. lastModifiedDate then decides whether older messages may still
 * change the snippet. Several values are cached lazily (parsed seen and acknowledged times, the
 * normalized phone, the emoji-styled snippet), and each setter that feeds a cache clears it.
 * Equality rests on the address, but a shared id other than -1 also makes two threads equal.
 */
package com.gallerex.messenger.model.descriptors;

import android.text.SpannableString;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.emoji.EmojiHelper;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.utils.EmojiCache;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.JSON.messages.BaseMessage;
import com.gallerex.messenger.utils.JSON.messages.GroupSystemMessage;
import com.gallerex.messenger.utils.JSON.messages.helperClasses.DefaultMessage;
import com.gallerex.messenger.utils.NotificationUtils;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;
import com.gallerex.messenger.utils.media.ContentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

public class ThreadDescriptor {
    private static final String TAG = ThreadDescriptor.class.getSimpleName();
    /**
     * Put in front of a non-empty draft when the spannable snippet is built, so a draft line reads
     * differently from a message.
     */
    private static final String DRAFT_PREFIX = new String(new char[]{'\ue301', ' '});
    /**
     * Leads the snippet shown when a message's delivery status is SEND_FAILED; update() and
     * updateSnippet() add a further space after it.
     */
    private static final String ERROR_PREFIX = new String(new char[]{'\u2757', ' '});

    /**
     * Starts at -1 from the no-arg constructor, and equals() never matches two threads on an id of
     * -1.
     */
    long id;
    String chatTitle;
    /**
     * Raw text form of lastSeenTime; getLastSeenTime() parses it once and then sets it to null.
     */
    String lastSeenString;
    String lastMessageSnippet;
    long lastSeenTime;
    String lastSentMessageUuid;
    String lastAcknowledgedMessageUuid;
    long lastAcknowledgedMessageTime;
    /**
     * Raw text form of lastAcknowledgedMessageTime, parsed and cleared by
     * getLastAcknowledgedMessageTime().
     */
    String lastAcknowledgedMessageTimeString;
    /**
     * Emoji-styled cache of the draft or snippet. It is transient, not written by the parcel
     * wrapper, and reset by setDraft and setLastMessageSnippet so it is rebuilt on the next read.
     */
    private transient SpannableString lastMessageSnippetSpannable;
    String draft;
    boolean archived;
    int unreadMessageCount;
    String unNormalizedPhone;
    /**
     * Filled lazily from unNormalizedPhone by getNormalizedPhone(); setUnNormalizedPhone clears
     * it.
     */
    transient String normalizedPhone;
    boolean isMuted;
    boolean forceSMS;
    String defaultCoverPhotoUri;
    String coverPhotoUri;
    String chatPhotoUri;
    Integer groupId;
    Integer groupOwner;
    /**
     * Creation time of the newest message folded in by update(); older messages cannot replace the
     * snippet unless forceClean is set.
     */
    long lastModifiedDate;
    String address;
    boolean isFromDevice;
    boolean isGroupClosed;
    MessageDescriptor.ChannelType channelType;
    /**
     * Other participants: addGroupMember refuses to add the local account, and
     * getGroupMembersAsString appends Me separately.
     */
    ArrayList<UserDescriptor> groupMembers;

    @Deprecated
    public ThreadDescriptor() {
        // Sets id and lastSeenTime to -1; address, groupId, channelType and lastModifiedDate keep
        // the language defaults of null, null, null and 0.
        this.id = -1;
        this.lastAcknowledgedMessageTime = 0;
        this.chatTitle = null;
        this.lastSeenString = null;
        this.lastMessageSnippet = null;
        this.lastSeenTime = -1;
        this.lastSentMessageUuid = null;
        this.lastAcknowledgedMessageUuid = null;
        this.lastAcknowledgedMessageTimeString = null;
        this.lastMessageSnippetSpannable = null;
        this.draft = null;
        this.archived = false;
        this.unreadMessageCount = 0;
        this.unNormalizedPhone = "";
        this.normalizedPhone = null;
        this.isMuted = false;
        this.forceSMS = false;
        this.defaultCoverPhotoUri = null;
        this.coverPhotoUri = null;
        this.chatPhotoUri = null;
    }

    public ThreadDescriptor(int newGroupId) {
        this();
        // Group threads get an address built from the group id, for example
        // MessageFactory.GROUP_PREFIX followed by "42" for id 42, and start with lastModifiedDate
        // at the current time.
        this.groupId = newGroupId;
        this.address = MessageFactory.GROUP_PREFIX + newGroupId;
        this.lastModifiedDate = System.currentTimeMillis();
    }

    public ThreadDescriptor(String address) {
        this();
        // Rejecting null gives threads made here a non-null address, which hashCode() and equals()
        // dereference.
        if (address != null) {
            this.address = address;
        } else {
            throw new IllegalArgumentException("null address");
        }
    }

    public MessageDescriptor.ChannelType getChannelType() {
        return channelType;
    }

    public void setChannelType(MessageDescriptor.ChannelType newChannelType) {
        channelType = newChannelType;
    }

    public ArrayList<UserDescriptor> getGroupMembers() {
        // A null member list yields a fresh empty list that is not stored, so additions to it are
        // lost unless passed back through setGroupMembers, as removeGroupMember and addGroupMember
        // do.
        if (groupMembers == null) {
            return new ArrayList<>();
        } else {
            return groupMembers;
        }
    }
    public Collection<Recipient> getRecipients() {
        Collection<Recipient> recipients = new LinkedList<Recipient>();
        // Group threads map each member to a Recipient; one-to-one threads produce a single
        // Recipient built from the thread itself.
        if (this.isGroup()){
            for(UserDescriptor member : getGroupMembers()) {
                recipients.add(new Recipient(member));
            }
        } else {
           recipients.add(new Recipient(this));
        }
        return recipients;
    }

    public int getGroupSize() {
        // Counts the stored members plus one, so 3 members give 4, but a null list gives 0.
        if (this.groupMembers == null) {
            return 0;
        } else {
            return this.groupMembers.size() + 1;
        }
    }
    /**
     * collects descriptions of thread participants
     */
    public String getGroupMembersAsString() {
        if (this.groupMembers == null) {
            // A thread with no member list shows only the localized "me" string.
            return getString(R.string.me);
        } else {
            StringBuilder sb = new StringBuilder();

            for (UserDescriptor groupMember : this.groupMembers) {
                // Falls back from a blank first name to the phone, and skips a member whose name
                // and phone are both blank.
                String firstname = groupMember.getFirstName();
                if (StringUtils.isBlank(firstname)) {
                    firstname = groupMember.phone;
                }
                if (StringUtils.isBlank(firstname)) {
                    continue;
                }

                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(firstname);
            }
            // With names Ann and Bob the builder holds "Ann, Bob", gains a trailing comma and ends
            // as "Ann, Bob, and Me"; with no usable names the result is just "Me".
            if (sb.length() > 1) {
                sb.append(',');
            }
            if (sb.length() > 0) {
                sb.append(" and Me");
            } else {
                sb.append("Me");
            }
            return sb.toString();
        }
    }

    public void setGroupMembers(ArrayList<UserDescriptor> newGroupMembers) {
        groupMembers = newGroupMembers;
    }

    public void update(MessageDescriptor message) {
        update(message, false);
    }

    /**
     * update thread state with provided message
     *
     * @param message    the message to be used for thread update
     * @param forceClean clear the snippet when there is no message; otherwise update the snippet regardless of message time
     */
    public void update(MessageDescriptor message, boolean forceClean) {
        // A null message changes nothing unless forceClean is set, which blanks the snippet and
        // forgets the last sent message uuid.
        if(message == null) {
            if(forceClean == true) {
                setLastMessageSnippet("");
                setLastSentMessageUuid(null);
            }
            return;
        }

        // update title
        if (false == isGroup() && (StringUtils.isBlank(chatTitle) || !chatTitle.equals(message.getSenderDisplayName())) ){
            // Only one-to-one threads are retitled, and only when the title is blank or differs
            // from the sender's display name. A blank sender name triggers a database lookup by
            // address only if there is no title yet; otherwise the existing title stays.
            String displayName = message.getSenderDisplayName();
            if (StringUtils.isBlank(displayName)) {
                if ( StringUtils.isBlank(chatTitle)) {
                    InviDatabaseHelper db = InviDatabaseHelper.getInstance();
                    displayName = db.getDisplayNameByUuid(this.address);
                } else {
                    displayName  = null;
                }
            }
            if(StringUtils.isNotBlank(displayName)) {
                setChatTitle(displayName);
            }
        }

        // update channel type
        if(!(message.getChannelType() == getChannelType()) &&
                message.getChannelType() == MessageDescriptor.ChannelType.INVI) {
            // Address and channel are replaced only when the message arrives on INVI and the
            // thread is on another channel, so messages on other channels never move a thread off
            // INVI.
            setAddress(message.getAddress());
            setChannelType(message.getChannelType());
        }

        // update message snippet
        if(message.getDeliveryStatus().compareTo(MessageDescriptor.MessageDeliveryStatus.SEND_FAILED) == 0 ){
            setLastMessageSnippet(ERROR_PREFIX + " " + InviApplication.getInstance().getResources().getString(R.string.sending_failure_snippet));
        } else {
            String text = message.getSnippet();
            // Rebuilding needs non-empty text plus either forceClean or a message not older than
            // lastModifiedDate, so a late-arriving older message leaves the newer snippet in
            // place.
            if (text != null && text.length() > 0 && (forceClean || message.getCreationTime() >= getLastModifiedDate())) {

                MessageDescriptor.MessageType msgType = message.getType();
                StringBuilder sb = new StringBuilder();
                // Snippets are capped at 100 characters, so a 250-character text keeps its first
                // 100.
                int maxTextLen = Math.min(text.length(), 100);

                switch(msgType) {
                    case GroupEdition:
                        // A group edit also renames the thread from the system message's name.
                        setChatTitle(((GroupSystemMessage) message.getAbstractMessage()).getName());
                        setLastMessageSnippet(text.substring(0, maxTextLen));
                        break;
                    case GroupInvitation:
                        // An invitation made by the local account reopens the group; with no
                        // break, the case falls through so the snippet is set as for a cover edit.
                        if (((GroupSystemMessage) message.getAbstractMessage()).getByUser().username.equalsIgnoreCase(Settings.account.getUsername())) {
                            setIsGroupClosed(false);
                        }
                    case GroupCoverEdition:
                        setLastMessageSnippet(text.substring(0, maxTextLen));
                        break;
                    case NewMessage:
                    case NewGroupMessage:
                        // save the preview text for new message
                        ContentType contentType = message.getMimeType();

                        // Plain text gets the localized "me" prefix when outgoing, or the sender's
                        // name in groups. Media messages use the you_sent or sent_you format
                        // strings with the media prefix and a snippet for that content type.
                        if(contentType == null) {
                            if (message.isOutgoing()) {
                                sb.append(getString(R.string.me)).append(": ");
                            } else if (this.isGroup()) {
                                sb.append(message.getSenderDisplayName()).append(": ");
                            }
                            sb.append(text);
                        } else {
                            BaseMessage data = message.getAbstractMessage();
                            String msg = NotificationUtils.getMessageSnippet(contentType, data);
                            // Any message with a content type must carry a DefaultMessage payload,
                            // or this cast throws ClassCastException.
                            String mediaType = ((DefaultMessage)data).getMessageTypeStringPrefix();
                            if (message.isOutgoing()) {
                                sb.append(String.format(getString(R.string.you_sent), mediaType, msg));
                            } else {
                                sb.append(String.format(getString(R.string.sent_you), message.getSenderDisplayName(), mediaType, msg));
                            }
                        }
                        // The limit is recomputed on the built text because the prefixes add
                        // length beyond the raw text.
                        maxTextLen = Math.min(sb.length(), 100);
                        setLastMessageSnippet(sb.toString().substring(0, maxTextLen));
                        break;

                    case GroupMemberRemoval:
                    case GroupMemberLeaving:
                        // Removal and leaving drop the member from the list before the snippet is
                        // set; removing the local account closes the group.
                        removeGroupMember(((GroupSystemMessage) message.getAbstractMessage()));
                        setLastMessageSnippet(text.substring(0, maxTextLen));
                        break;
                    case GroupMemberJoining:
                        // Joining adds the acting user and reopens the group when that user is the
                        // local account.
                        addGroupMember((GroupSystemMessage) message.getAbstractMessage());
                        setLastMessageSnippet(text.substring(0, maxTextLen));
                        if(((GroupSystemMessage) message.getAbstractMessage()).getByUser().username.equalsIgnoreCase(Settings.account.getUsername())) {
                            setIsGroupClosed(false);
                        }
                        break;
                    case GroupRemoval:
                        setIsGroupClosed(true);
                        setLastMessageSnippet(text.substring(0, maxTextLen));
                        break;
                    // Message types outside these cases leave the snippet as it was.
                    default:
                        break;
                }

                if( message.getDeliveryStatus().compareTo(MessageDescriptor.MessageDeliveryStatus.SEND_FAILED) == 0 ) {
                    setLastMessageSnippet(ERROR_PREFIX + " " + getString(R.string.sending_failure_snippet));
                }
            }

            // Only outgoing messages at least as new as lastModifiedDate become the last sent
            // message, which updateSnippet later matches against.
            if (message.isOutgoing() && message.getCreationTime() >= getLastModifiedDate()) {
                setLastSentMessageUuid(message.getMessageUuid());
            }
        }
        // Any non-null message unarchives the thread, and lastModifiedDate only moves forward, for
        // example from 500 to 700 but never from 700 back to 500.
        setArchived(false);
        if (message.getCreationTime() >= getLastModifiedDate()) {
            setLastModifiedDate(message.getCreationTime());
        }
    }

    private void removeGroupMember(GroupSystemMessage groupMessage) {
        // The affected user is the member user when present, otherwise the acting user.
        UserDescriptor member = groupMessage.getMemberUser();
        if (member == null) {
            member = groupMessage.getByUser();
        }

        ArrayList<UserDescriptor> newParticipants = getGroupMembers();

        // Removes every entry whose username matches case-insensitively, so duplicates are removed
        // too.
        Iterator<UserDescriptor> iter = newParticipants.iterator();
        while (iter.hasNext()) {
            if (iter.next().username.equalsIgnoreCase(member.username)) {
                iter.remove();
            }
        }
        // Stored back because getGroupMembers may have returned a fresh list when none was set.
        setGroupMembers(newParticipants);
        if (member.username.equalsIgnoreCase(Settings.account.getUsername())) {
            setIsGroupClosed(true);
        }
    }

    private void addGroupMember(GroupSystemMessage groupMessage) {
        UserDescriptor member = groupMessage.getByUser();
        ArrayList<UserDescriptor> newParticipants = getGroupMembers();

        // Returns without adding when the acting user is already listed, or when the local account
        // itself appears among the participants.
        for (UserDescriptor participant : newParticipants) {
            String username = participant.username;
            if (username.equalsIgnoreCase(member.username)
                    || username.equalsIgnoreCase(Settings.account.getUsername())) {
                return; // already in group
            }
        }

        newParticipants.add(member);
        setGroupMembers(newParticipants);
        if (member.username.equalsIgnoreCase(Settings.account.getUsername())) {
            setIsGroupClosed(false);
        }
    }

    private String getString(int id) {
        // String resources come from the application singleton because the descriptor holds no
        // Context of its own.
        return InviApplication.getInstance().getString(id);
    }

    public void updateSnippet(MessageDescriptor message) {
        // save the preview text for new message
        String text = message.getSnippet();
        // Acts only on the message recorded as the last sent one, so updates for other messages
        // leave the snippet alone.
        if (text != null && text.length() > 0 && message.getMessageUuid().equals(lastSentMessageUuid)) {
            int maxTextLen = Math.min(text.length(), 100);
            MessageDescriptor.MessageType messageType = message.getType();
            // Membership system messages keep their raw text. Other messages get the me_text
            // prefix when from the local user or with no sender name (or the error snippet if the
            // send failed), the sender's name in groups, and no prefix in one-to-one threads.
            if (messageType.compareTo(MessageDescriptor.MessageType.GroupInvitation) == 0 ||
                    messageType.compareTo(MessageDescriptor.MessageType.GroupMemberJoining) == 0 ||
                    messageType.compareTo(MessageDescriptor.MessageType.GroupMemberLeaving) == 0 ||
                    messageType.compareTo(MessageDescriptor.MessageType.GroupMemberRemoval) == 0) {
                setLastMessageSnippet(text.substring(0, maxTextLen));
            } else {
                if (message.getSenderDisplayName() == null || message.isMe()) {
                    if(message.getDeliveryStatus() != MessageDescriptor.MessageDeliveryStatus.SEND_FAILED) {
                        setLastMessageSnippet(InviApplication.getInstance().getResources().getString(R.string.me_text) + ": " + text.substring(0, maxTextLen));
                    } else {
                        setLastMessageSnippet(ERROR_PREFIX + " " + InviApplication.getInstance().getResources().getString(R.string.sending_failure_snippet));
                    }
                } else if (this.isGroup()) {
                    setLastMessageSnippet(message.getSenderDisplayName() + ": " + text.substring(0, maxTextLen));
                } else {
                    setLastMessageSnippet(text.substring(0, maxTextLen));
                }
            }
            // The thread is unarchived only when the snippet was rewritten.
            setArchived(false);
        }
    }

    public void setCoverPhotoUri(String url) {
        coverPhotoUri = url;
    }

    public void setChatPhotoUri(String url) {
        chatPhotoUri = url;
    }

    public String getCoverPhotoUri() {
        return coverPhotoUri;
    }

    public String getChatPhotoUri() {
        return chatPhotoUri;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean toArchived) {
        archived = toArchived;
    }

    public String getLastSentMessageUuid() {
        return lastSentMessageUuid;
    }

    public void setLastSentMessageUuid(String messageUuid) {
        lastSentMessageUuid = messageUuid;
    }

    public void setLastAcknowledgedMessageTimeString(String messageTimeString) {
        lastAcknowledgedMessageTimeString = messageTimeString;
    }

    public long getLastAcknowledgedMessageTime() {
        // Parses the pending string once, so "12345" becomes 12345. A malformed string is logged
        // and the previous value kept, and the string is cleared either way so it is not parsed
        // again.
        if (lastAcknowledgedMessageTimeString != null && lastAcknowledgedMessageTimeString.length() > 0) {
            try {
                lastAcknowledgedMessageTime = Long.valueOf(lastAcknowledgedMessageTimeString);
            } catch (NumberFormatException ex) {
                Logger.logError(TAG, ex);
            }
            lastAcknowledgedMessageTimeString = null;
        }
        return lastAcknowledgedMessageTime;
    }

    public String getLastAcknowledgedMessageUuid() {
        return lastAcknowledgedMessageUuid;
    }

    public void setLastAcknowledgedMessageUuid(String messageUuid) {
        lastAcknowledgedMessageUuid = messageUuid;
    }

    public String getLastSeenString() {
        return lastSeenString;
    }

    public void setLastSeenString(String timeString) {
        lastSeenString = timeString;
    }

    public void setDraft(String newDraft) {
        draft = newDraft;
        // Clears the cached spannable because a non-empty draft takes precedence in
        // getLastMessageSnippetSpannable.
        lastMessageSnippetSpannable = null;
    }

    public String getDraft() {
        return draft;
    }

    public long getLastSeenTime() {
        // Same one-time parse as getLastAcknowledgedMessageTime, applied to lastSeenString.
        if (lastSeenString != null && lastSeenString.length() > 0) {
            try {
                lastSeenTime = Long.valueOf(lastSeenString);
            } catch (NumberFormatException ex) {
                Logger.logError(TAG, ex);
            }
            lastSeenString = null;
        }
        return lastSeenTime;
    }

    public void increaseUnreadMessageCount() {
        ++unreadMessageCount;
    }

    public void setUnreadMessageCount(int messageCount) {
        unreadMessageCount = messageCount;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public String getUnNormalizedPhone() {
        return unNormalizedPhone;
    }

    public String getNormalizedPhone() {
        if (null == normalizedPhone) {
            // Computed once per phone value; the cache is reset only by setUnNormalizedPhone.
            normalizedPhone = ContactPhotoHelper.normalizePhoneNumber(unNormalizedPhone);
        }
        return normalizedPhone;
    }

    public void setUnNormalizedPhone(String phone) {
        unNormalizedPhone = phone;
        normalizedPhone = null;
    }

    public void setIsMuted(boolean muted) {
        isMuted = muted;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setForceSMS(boolean forced) {
        forceSMS = forced;
    }

    public boolean isSmsMmsForced() {
        return forceSMS;
    }

    public boolean isGroupClosed() {
        return isGroupClosed;
    }

    public void setIsGroupClosed(boolean closed) {
        isGroupClosed = closed;
    }

    public boolean hasChatTitle() {
        return chatTitle != null && chatTitle.length() > 0;
    }

    /**
     * @param anotherDescriptor the descriptor to be compared.
     * @return the value 0 if {@code ThreadDescriptor} comparable content has not been changed;
     * the value 1 otherwise.
     */
    public int compareTo(ThreadDescriptor anotherDescriptor) {
        // A field is compared only when it is non-null on this side, so a null title here against
        // a set title there still yields 0. A null argument or a different id always yields 1.
        return anotherDescriptor == null ||
                anotherDescriptor.id != id ||
                (lastMessageSnippet != null && !lastMessageSnippet.equals(anotherDescriptor.lastMessageSnippet)) ||
                (draft != null && !draft.equals(anotherDescriptor.draft)) ||
                (lastSentMessageUuid != null && !lastSentMessageUuid.equals(anotherDescriptor.lastSentMessageUuid)) ||
                (chatTitle != null && !chatTitle.equals(anotherDescriptor.chatTitle)) ||
                (coverPhotoUri != null && !coverPhotoUri.equals(anotherDescriptor.coverPhotoUri)) ||
                (defaultCoverPhotoUri != null && !defaultCoverPhotoUri.equals(anotherDescriptor.defaultCoverPhotoUri)) ?
                1 : 0;
    }

    public void setId(long threadId) {
        this.id = threadId;
    }

    public long getId() {
        return this.id;
    }

    public void setChatTitle(String title) {
        this.chatTitle = title;
    }

    public String getChatTitle() {
        return this.chatTitle;
    }
    public String getTitleOrGroupName() {
        if (StringUtils.isNotBlank(chatTitle)) {
            return chatTitle;
        } else {
            if (this.isGroup()) {
                return getGroupMembersAsString();
            } else {
                return "";
            }
        }
    }

    public long getLastModifiedDate() {
        return this.lastModifiedDate;
    }

    public void setLastModifiedDate(long modifiedDate) {
        this.lastModifiedDate = modifiedDate;
    }

    public void setLastMessageSnippet(String messageSnippet) {
        lastMessageSnippet = messageSnippet;
        // Dropping the cached spannable makes the next getLastMessageSnippetSpannable call rebuild
        // it from the new text.
        lastMessageSnippetSpannable = null;
    }

    public boolean isGroup() {
        return null != groupId;
    }

    public void setGroupId(Integer newGroupId) {
        groupId = newGroupId;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public String getLastMessageSnippet() {
        return lastMessageSnippet;
    }

    public SpannableString getLastMessageSnippetSpannable() {
        // A non-empty draft wins over the last message snippet and is prefixed with DRAFT_PREFIX.
        String messageSnippet = getDraft();
        if (messageSnippet != null && messageSnippet.length() > 0) {
            messageSnippet = DRAFT_PREFIX + messageSnippet;
        } else {
            messageSnippet = getLastMessageSnippet();
        }
        // The styled text is built once and reused until setDraft or setLastMessageSnippet clears
        // it; EmojiHelper and then EmojiCache apply emojis to it.
        if ((lastMessageSnippetSpannable == null) && (messageSnippet != null)) {
            lastMessageSnippetSpannable = new SpannableString(messageSnippet);
            EmojiHelper.getInstance().applyEmojis(lastMessageSnippetSpannable);
            EmojiCache.getInstance().applyEmojis(lastMessageSnippetSpannable);
        }
        return lastMessageSnippetSpannable;
    }

    public boolean hasLastMessageSnippet() {
        return lastMessageSnippet != null && lastMessageSnippet.length() > 0;
    }

    public boolean isColorCoverPhoto() {
        String uri = this.getCoverPhotoUri();
        // A null cover URI, or one of 12 characters or fewer, counts as a colour cover; longer
        // values do not.
        return (uri == null || uri.length() <= 12);
    }

    @Override
    public boolean equals(Object other) {
        if(null != other && other instanceof ThreadDescriptor) {
            ThreadDescriptor thread = (ThreadDescriptor)other;
            // Threads sharing an id other than -1 are equal even if their addresses differ;
            // otherwise equality compares addresses, so this thread's address must be non-null.
            if(thread.getId() != -1 && thread.getId() == this.getId()) {
                return true;
            } else {
                return this.getAddress().equals(thread.getAddress());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Derived from the address alone, so the address must be non-null here.
        return this.getAddress().hashCode();
    }

    @Override
    public String toString() {
        return String.format("Thread id=%d address=%s title=%s", id, address, getTitleOrGroupName());
    }

    public String asString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ThreadDescriptor id=").append(id)
                .append(", lastModified=").append(lastModifiedDate);

        return builder.toString();
    }

    public void setGroupOwner(Integer owner) {
        groupOwner = owner;
    }

    public Integer getGroupOwner() {
        return groupOwner;
    }

    public boolean insertGroupMember(UserDescriptor groupMember) {
        // Creates the list on the first insert, adds only when contains() finds no equal member,
        // and returns true only if something was added.
        if(null == groupMembers) {
            groupMembers = new ArrayList<>();
        }
        boolean inserted = false;
        if(!(groupMembers.contains(groupMember))) {
            inserted = groupMembers.add(groupMember);
        }
        return inserted;
    }
    
    public boolean removeGroupMember(UserDescriptor groupMember) {
        // A null list is first replaced by an empty one, so afterwards the thread holds a non-null
        // list; returns true only when an equal member was found and removed.
        if(null == groupMembers) {
            groupMembers = new ArrayList<UserDescriptor>();
        }
        boolean removed = false;
        if(groupMembers.contains(groupMember)) {
            removed = groupMembers.remove(groupMember);
        }
        return removed;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public boolean isFromDevice() {
        return isFromDevice;
    }
    
    public void setFromDevice(boolean isFromDevice) {
        this.isFromDevice = isFromDevice;
    }
}
