package com.gallerex.messenger.chat.model;

import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

/**
 * A chat target picked by the user: a contact or an existing chat. It carries what sending needs
 * (address, channel, phone) and what the lists show (name, photo from the descriptors). Two
 * recipients with the same address are equal. Parcelled through Parcels (Recipient$$Parcelable).
 */
public class Recipient {

    /** Display name. */
    public String name;

    /** Where messages go: the user id, the phone number or "group_<id>". */
    public String address;

    /** The user's id, or the address when there is none. */
    public String userId;

    /** The phone number; empty or null when there is none. */
    public String phoneNumber;

    public ChannelType channelType;

    /** The contact, when the recipient was made from one. */
    public UserDescriptor descriptor;

    /** The chat, when the recipient was made from one. */
    public ThreadDescriptor fallbackDescriptor;

    public Recipient() {
    }

    public Recipient(UserDescriptor user) {
        descriptor = user;
        name = user.getDisplayName();
        address = user.getAddress();
        userId = user.username != null ? user.username : address;
        phoneNumber = user.phone;
        channelType = user.getChannelType() != null ? user.getChannelType()
                : (user.username != null ? ChannelType.INVI : ChannelType.SMS);
    }

    public Recipient(ThreadDescriptor thread) {
        fallbackDescriptor = thread;
        name = thread.getTitleOrGroupName();
        address = thread.getAddress() == null && thread.isGroup()
                ? MessageFactory.GROUP_PREFIX + thread.getGroupId() : thread.getAddress();
        userId = address;
        phoneNumber = thread.getUnNormalizedPhone();
        channelType = thread.getChannelType();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Recipient)) {
            return false;
        }
        String otherAddress = ((Recipient) other).address;
        return address == null ? otherAddress == null : address.equals(otherAddress);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }

    @Override
    public String toString() {
        return name + " <" + address + ", " + channelType + ">";
    }
}
