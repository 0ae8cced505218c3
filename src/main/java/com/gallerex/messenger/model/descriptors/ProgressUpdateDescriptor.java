/*
 * Carries a message's transfer progress across a Parcel as a message identifier plus passed and
 * total counts, and turns the counts into a whole percentage on demand. The Parcel constructor
 * must read the fields in the same order that writeToParcel writes them: passed, total, then the
 * identifier.
 */
package com.gallerex.messenger.model.descriptors;

import android.os.Parcel;
import android.os.Parcelable;

public class ProgressUpdateDescriptor implements Parcelable {

    public  static final Creator<ProgressUpdateDescriptor> CREATOR = new Creator<ProgressUpdateDescriptor>() {
        @Override
        public ProgressUpdateDescriptor createFromParcel(final Parcel source) {
            return new ProgressUpdateDescriptor(source);
        }

        @Override
        public ProgressUpdateDescriptor[] newArray(final int size) {
            return new ProgressUpdateDescriptor[size];
        }
    };

    private final String mMessageUuid;

    private final int mPassed;

    private final int mTotal;

    public ProgressUpdateDescriptor(final String messageUuid, final int passed, final int total) {
        mPassed = passed;
        mTotal = total;
        mMessageUuid = messageUuid;
    }

    /**
     * Divides as float, scales to percent and truncates toward zero, so passed 3 of total 8 gives
     * 0.375 * 100 = 37.5, returned as 37; a total of 0 yields NaN or Infinity before the cast,
     * which become 0 or Integer.MAX_VALUE.
     */
    public int getProgress() {
        return (int) (((float)mPassed/mTotal) * 100);
    }

    public String getMessageUuid() {
        return mMessageUuid;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mPassed);
        dest.writeInt(mTotal);
        dest.writeString(mMessageUuid);

    }

    /**
     * Reads back in exactly the writeToParcel order, since Parcel values carry no field names.
     */
    public ProgressUpdateDescriptor(final Parcel in) {
        mPassed = in.readInt();
        mTotal = in.readInt();
        mMessageUuid = in.readString();

    }

    @Override
    public int describeContents() {
        return 0;
    }
}
