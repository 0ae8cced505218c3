/*
 * Wraps a ThreadDescriptor so Android can pass it through a Parcel. writeToParcel emits a presence
 * flag (-1 for null, 1 otherwise), followed by every non-transient field in one fixed order. The
 * Parcel constructor, reached through CREATOR, reads them back in that same order into a new
 * descriptor, so any change to one sequence must be made in the other. Nullable values use the
 * same -1 marker and booleans travel as 1 or 0. The transient normalized phone and styled snippet
 * are not carried, so they are recomputed after unparcelling.
 */
package com.gallerex.messenger.model.descriptors;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;

public class ThreadDescriptor$$Parcelable implements Parcelable, ParcelWrapper<ThreadDescriptor> {
    /**
     * Android looks up this static field by name to rebuild wrappers from a parcel.
     */
    public static final ThreadDescriptorParcelableCreator CREATOR = new ThreadDescriptorParcelableCreator();
    private ThreadDescriptor threadDescriptor;


    public ThreadDescriptor$$Parcelable(ThreadDescriptor descriptor) {
        super();
        this.threadDescriptor = descriptor;
    }

    public ThreadDescriptor$$Parcelable(Parcel parcel) {
        super();
        // A -1 flag yields a wrapper holding null; any other value means the fields follow.
        this.threadDescriptor = (parcel.readInt() == -1) ? null : readThreadDescriptor(parcel);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if(threadDescriptor == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeThreadDescriptor(threadDescriptor, parcel, flags);
        }
    }

    private void writeThreadDescriptor(ThreadDescriptor threadDescriptor, Parcel parcel, int flags) {
        // A nullable Integer takes two ints when present (1, then the value) and one int (-1) when
        // null; the reader consumes the second int only for a non-negative flag.
        if(threadDescriptor.groupId == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(threadDescriptor.groupId.intValue());
        }
        parcel.writeString(threadDescriptor.coverPhotoUri);
        // The enum goes through Java serialization and is cast back to ChannelType on read.
        parcel.writeSerializable(threadDescriptor.channelType);
        parcel.writeString(threadDescriptor.chatPhotoUri);
        parcel.writeInt(threadDescriptor.isFromDevice?1:0);
        parcel.writeString(threadDescriptor.lastAcknowledgedMessageUuid);
        parcel.writeString(threadDescriptor.defaultCoverPhotoUri);
        parcel.writeString(threadDescriptor.chatTitle);
        parcel.writeString(threadDescriptor.lastSeenString);
        parcel.writeInt(threadDescriptor.archived?1:0);
        parcel.writeString(threadDescriptor.draft);
        parcel.writeInt(threadDescriptor.forceSMS?1:0);
        parcel.writeString(threadDescriptor.lastMessageSnippet);
        parcel.writeLong(threadDescriptor.id);
        parcel.writeLong(threadDescriptor.lastAcknowledgedMessageTime);
        // The member list is written as its size, then each member; for example, two members give
        // 2 followed by two parcelables. A null list writes -1 and reads back as null, while an
        // empty list reads back as an empty list.
        if(threadDescriptor.groupMembers == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(threadDescriptor.groupMembers.size());
            for (UserDescriptor member : threadDescriptor.groupMembers) {
                parcel.writeParcelable(member, flags);
            }
        }
        parcel.writeLong(threadDescriptor.lastSeenTime);
        parcel.writeString(threadDescriptor.address);
        parcel.writeLong(threadDescriptor.lastModifiedDate);
        if(threadDescriptor.groupOwner == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(threadDescriptor.groupOwner.intValue());
        }
        parcel.writeInt(threadDescriptor.unreadMessageCount);
        parcel.writeString(threadDescriptor.lastSentMessageUuid);
        parcel.writeString(threadDescriptor.lastAcknowledgedMessageTimeString);
        parcel.writeInt(threadDescriptor.isGroupClosed?1:0);
        parcel.writeString(threadDescriptor.unNormalizedPhone);
        parcel.writeInt(threadDescriptor.isMuted?1:0);
    }

    @Override
    public int describeContents() {
        // Returning 0 declares no file descriptors among the contents.
        return 0;
    }

    @Override
    public ThreadDescriptor getParcel() {
        // May return null when the wrapper was built around a null descriptor or read from a -1
        // flag.
        return threadDescriptor;
    }

    private ThreadDescriptor readThreadDescriptor(Parcel parcel) {
        // Starts from the no-arg constructor's defaults, then overwrites every parcelled field,
        // including id.
        ThreadDescriptor descriptor = new ThreadDescriptor();
        descriptor.groupId = (parcel.readInt() < 0)
                ? null
                : Integer.valueOf(parcel.readInt());
        descriptor.coverPhotoUri = parcel.readString();
        descriptor.channelType = (MessageDescriptor.ChannelType)parcel.readSerializable();
        descriptor.chatPhotoUri = parcel.readString();
        // Only 1 reads back as true, matching the 1/0 encoding on write.
        descriptor.isFromDevice = parcel.readInt() == 1;
        descriptor.lastAcknowledgedMessageUuid = parcel.readString();
        descriptor.defaultCoverPhotoUri = parcel.readString();
        descriptor.chatTitle = parcel.readString();
        descriptor.lastSeenString = parcel.readString();
        descriptor.archived = parcel.readInt() == 1;
        descriptor.draft = parcel.readString();
        descriptor.forceSMS = parcel.readInt() == 1;
        descriptor.lastMessageSnippet = parcel.readString();
        descriptor.id = parcel.readLong();
        descriptor.lastAcknowledgedMessageTime = parcel.readLong();
        int memberCount = parcel.readInt();
        if(memberCount < 0) {
            descriptor.groupMembers = null;
        } else {
            ArrayList<UserDescriptor> members = new ArrayList<UserDescriptor>();
            // Members are resolved with this wrapper's class loader.
            for(int i = 0; i < memberCount; i++) members.add((UserDescriptor)parcel.readParcelable(ThreadDescriptor$$Parcelable.class.getClassLoader()));
            descriptor.groupMembers = members;
        }
        descriptor.lastSeenTime = parcel.readLong();
        descriptor.address = parcel.readString();
        descriptor.lastModifiedDate = parcel.readLong();
        descriptor.groupOwner = (parcel.readInt() < 0)
                ? null
                : Integer.valueOf(parcel.readInt());
        descriptor.unreadMessageCount = parcel.readInt();
        descriptor.lastSentMessageUuid = parcel.readString();
        descriptor.lastAcknowledgedMessageTimeString = parcel.readString();
        descriptor.isGroupClosed = parcel.readInt() == 1;
        descriptor.unNormalizedPhone = parcel.readString();
        descriptor.isMuted = parcel.readInt() == 1;
        return descriptor;
    }
}
