package com.gallerex.messenger.utils.contacts.model;

/**
 * One phone number of one device contact. Two entries are equal when they carry the same contact
 * id and the same number, so a number listed twice for one contact is one entry.
 */
public final class ContactEntry {

    /**
     * The device contact's id.
     */
    public long id;
    public String displayName;
    public String phoneNumber;
    /**
     * The contact's photo thumbnail, or null when it has none.
     */
    public String photoUri;

    public ContactEntry() {
    }

    public ContactEntry(long id, String displayName, String phoneNumber, String photoUri) {
        this.id = id;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.photoUri = photoUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactEntry)) {
            return false;
        }
        ContactEntry other = (ContactEntry) o;
        return id == other.id
                && (phoneNumber == null ? other.phoneNumber == null : phoneNumber.equals(other.phoneNumber));
    }

    @Override
    public int hashCode() {
        return 31 * (int) (id ^ (id >>> 32)) + (phoneNumber == null ? 0 : phoneNumber.hashCode());
    }

    @Override
    public String toString() {
        return displayName + " <" + phoneNumber + ">";
    }
}
