/*
 * Rebuilds ThreadDescriptor$$Parcelable wrappers from a Parcel through the wrapper's Parcel
 * constructor and allocates typed arrays of them, acting as the CREATOR Android requires.
 */
package com.gallerex.messenger.model.descriptors;

import android.os.Parcel;
import android.os.Parcelable;

final class ThreadDescriptorParcelableCreator implements Parcelable.Creator<ThreadDescriptor$$Parcelable> {

    @Override
    public final ThreadDescriptor$$Parcelable createFromParcel(Parcel parcel) {
        return new ThreadDescriptor$$Parcelable(parcel);
    }

    @Override
    public final ThreadDescriptor$$Parcelable[] newArray(int size) {
        return new ThreadDescriptor$$Parcelable[size];
    }
}
