/*
 * A chat list entry that shows a date, pairing a message with a timestamp while reporting itself
 * as disabled, with id 0 and no lookup key.
 */
package com.gallerex.messenger.model.descriptors;

import com.gallerex.messenger.chat.model.AbsChatItemModel;

/**
 * Represents UI item with message date
 */
public class TimeDescriptor extends AbsChatItemModel {

    private MessageDescriptor mMessage = null;
    private final long mTime;

    public TimeDescriptor(final MessageDescriptor message, final long time) {
        mMessage = message;
        mTime = time;
    }

    @Override
    public MessageDescriptor getMessage() {
        return mMessage;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    public long getTime() {
        return mTime;
    }

    @Override
    public long getId() {
        // Every instance reports the same id, so ids cannot tell date entries apart.
        return 0;
    }

    @Override
    public String getLookupKey() {
        return null;
    }

}
