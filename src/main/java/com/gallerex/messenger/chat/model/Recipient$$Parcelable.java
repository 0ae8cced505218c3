package com.gallerex.messenger.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import org.parceler.ParcelWrapper;
import org.parceler.Parcels;

/**
 * The Parcelable that Parcels.wrap(recipient) finds by name for a Recipient.
 */
public class Recipient$$Parcelable implements Parcelable, ParcelWrapper<Recipient> {

    public static final Creator<Recipient$$Parcelable> CREATOR = new Creator<Recipient$$Parcelable>() {
        @Override
        public Recipient$$Parcelable createFromParcel(Parcel parcel) {
            return new Recipient$$Parcelable(parcel);
        }

        @Override
        public Recipient$$Parcelable[] newArray(int size) {
            return new Recipient$$Parcelable[size];
        }
    };

    private final Recipient recipient;

    public Recipient$$Parcelable(Recipient recipient) {
        this.recipient = recipient;
    }

    /**
     * Read order must match writeToParcel.
     */
    public Recipient$$Parcelable(Parcel parcel) {
        if (parcel.readInt() == -1) {
            recipient = null;
            return;
        }
        recipient = new Recipient();
        recipient.name = parcel.readString();
        recipient.address = parcel.readString();
        recipient.userId = parcel.readString();
        recipient.phoneNumber = parcel.readString();
        String channel = parcel.readString();
        recipient.channelType = channel != null ? ChannelType.valueOf(channel) : null;
        recipient.descriptor = parcel.readParcelable(UserDescriptor.class.getClassLoader());
        ThreadDescriptor thread = Parcels.unwrap(parcel.readParcelable(ThreadDescriptor.class.getClassLoader()));
        recipient.fallbackDescriptor = thread;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (recipient == null) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(1);
        parcel.writeString(recipient.name);
        parcel.writeString(recipient.address);
        parcel.writeString(recipient.userId);
        parcel.writeString(recipient.phoneNumber);
        parcel.writeString(recipient.channelType != null ? recipient.channelType.name() : null);
        parcel.writeParcelable(recipient.descriptor, flags);
        parcel.writeParcelable(recipient.fallbackDescriptor != null ? Parcels.wrap(recipient.fallbackDescriptor) : null, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Recipient getParcel() {
        return recipient;
    }
}
