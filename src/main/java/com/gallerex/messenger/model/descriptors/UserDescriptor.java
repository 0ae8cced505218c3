/*
 * Holds a user's contact details, passes them through Parcel and Serializable, and defines user
 * identity by address. equals and hashCode key on username, falling back to phone; realHashCode
 * mixes every parceled field; compareTo orders by the raw phone string. The normalized phone is
 * computed lazily through ContactPhotoHelper and cached in a transient field that is neither
 * parceled nor hashed. writeToParcel and the Parcel constructor must agree on field order.
 */
package com.gallerex.messenger.model.descriptors;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * A class contains basic information about the user.
 */
public class UserDescriptor implements Parcelable, Serializable, Comparable<UserDescriptor> {

    public static final Creator<UserDescriptor> CREATOR = new Creator<UserDescriptor>() {

        @Override
        public UserDescriptor createFromParcel(final Parcel source) {
            return new UserDescriptor(source);
        }

        @Override
        public UserDescriptor[] newArray(final int size) {
            return new UserDescriptor[size];
        }
    };

    public long id;

    public long contactId;

    public String firstName;

    public String lastName;

    public String username;

    public String phone;

    public String email;

    public String lookupKey;

    public String displayName;
    private String chatPhotoUri;

    private String coverPhotoUri;

    /**
     * Parceled by enum name rather than ordinal, and may be null.
     */
    public ChannelType mChannelType;

    //###################################################################
    // Transient properties - will not be written to parcel
    //###################################################################

    /**
     * Normalized phone, can be null
     */
    private transient String normalizedPhone = null;

    public UserDescriptor() {
        // Required empty constructor
    }

    /**
     * Order must mirror writeToParcel exactly, including coverPhotoUri coming before chatPhotoUri.
     */
    UserDescriptor(final Parcel source) {
        id = source.readLong();
        contactId = source.readLong();
        firstName = source.readString();
        lastName = source.readString();
        username = source.readString();
        phone = source.readString();
        email = source.readString();
        coverPhotoUri = source.readString();
        chatPhotoUri = source.readString();
        lookupKey = source.readString();
        displayName = source.readString();

        final String channelName = source.readString();
        // A null or blank name restores a null channel; any other name is upper-cased and passed
        // to valueOf, which throws IllegalArgumentException if no constant matches.
        mChannelType = (StringUtils.isNotBlank(channelName)) ? ChannelType.valueOf(channelName.toUpperCase()) : null;
    }

    public String getUserName() {
        return username;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Return username if it's not null, or normalized phone number otherwise.
     *
     * @return unique contact address in the service
     */
    public String getAddress() {
        // Only null counts as missing, so an empty username still wins over the phone.
        return username != null ? username : getNormalizedPhone();
    }

    /**
     * Normalized contact phone.
     *
     * @return normalized phone value, or null if no phone is set
     * @see ContactPhotoHelper#normalizePhoneNumber(String)
     */
    public String getNormalizedPhone() {
        // Nothing is cached while phone is null, so a later phone assignment is normalized on the
        // next call.
        if (phone == null) {
            return null;
        }

        // Normalizes at most once per non-null result; assigning phone after that does not refresh
        // the cached value.
        if (normalizedPhone == null) {
            normalizedPhone = ContactPhotoHelper.normalizePhoneNumber(phone);
        }

        return normalizedPhone;
    }

    public ChannelType getChannelType() {
        return mChannelType;
    }

    public void setChannelType(final ChannelType channelType) {
        mChannelType = channelType;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(id);
        dest.writeLong(contactId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(username);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(coverPhotoUri);
        dest.writeString(chatPhotoUri);
        dest.writeString(lookupKey);
        dest.writeString(displayName);
        // A null channel is written as a null string, which the Parcel constructor turns back into
        // null.
        dest.writeString(mChannelType != null ? mChannelType.name() : null);
    }

    /**
     * A null argument or the same phone reference gives 0; otherwise String.compareTo orders
     * lexically by character code, so "+100" sorts before "99".
     */
    @Override
    public int compareTo(@NonNull final UserDescriptor another) {
        // Orders by the raw phone string only, while equals prefers username. A user without a
        // phone comes first.
        return another == null || phone == another.phone ? 0
                : phone == null ? -1 : another.phone == null ? 1 : phone.compareTo(another.phone);
    }

    public String getDisplayName() {
        // Only null or "" fall back to phone, so a whitespace-only display name is still returned,
        // and the result is null when both are missing.
        return !StringUtils.isEmpty(displayName) ? displayName : phone;
    }

    @Override
    public String toString() {
        // Prints "null" for missing parts, so a user with no display name or phone shows as "null
        // null".
        return getDisplayName() + " " + phone;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the username, or the phone when the username is null, on each side: two users
        // with phone "555" and no username are equal, but one with username "bob" and another with
        // only phone "555" are not, and users lacking both never compare equal.
        boolean result = false;
        if (o instanceof UserDescriptor) {
            UserDescriptor other = (UserDescriptor) o;
            String one = username, theOther = other.username;
            if (one == null) one = phone;
            if (theOther == null) theOther = other.phone;
            if (one != null && theOther != null && one.equals(theOther)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same key equals compares (username, else phone, else 0), keeping equal users
        // in the same hash bucket.
        return (username == null) ? (phone == null) ? 0 : phone.hashCode() : username.hashCode();
    }

    /**
     * Mixes every parceled field with the usual 31 multiplier, folding each long by XOR of its
     * high and low halves; unlike hashCode it differs for users that equals treats as the same.
     */
    public int realHashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (contactId ^ (contactId >>> 32));
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (chatPhotoUri != null ? chatPhotoUri.hashCode() : 0);
        result = 31 * result + (coverPhotoUri != null ? coverPhotoUri.hashCode() : 0);
        result = 31 * result + (lookupKey != null ? lookupKey.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (mChannelType != null ? mChannelType.hashCode() : 0);
        return result;
    }

    public String getFirstName() {
        // Ignores the firstName field and derives the value from displayName through
        // ContactPhotoHelper, returning null when displayName is null or blank.
        return StringUtils.isNotBlank(displayName) ? ContactPhotoHelper.capitalize(ContactPhotoHelper.extractName(displayName)) : null;
    }

    public String getChatPhotoUri() {
        return chatPhotoUri;
    }

    public void setChatPhotoUri(String photoUri) {
        this.chatPhotoUri = photoUri;
    }

    public String getCoverPhotoUri() {
        return coverPhotoUri;
    }

    public void setCoverPhotoUri(String photoUri) {
        this.coverPhotoUri = photoUri;
    }

}
