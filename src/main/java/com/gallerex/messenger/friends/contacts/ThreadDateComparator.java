package com.gallerex.messenger.friends.contacts;

import com.gallerex.messenger.model.descriptors.ThreadDescriptor;

import java.util.Comparator;

/**
 * Sorts the {@link ThreadDescriptor}s by date in descending order.
 */
public final class ThreadDateComparator implements Comparator {
    final ThreadListAdapter adapter;

    public ThreadDateComparator(ThreadListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(Object object1, Object object2) {
        // Dates are divided to seconds before subtracting so the difference fits in an int. For
        // example, 5000 ms against 2000 ms gives 3, which puts object2 first. Dates within the
        // same second compare equal.
        return (int) (((ThreadDescriptor) object2).getLastModifiedDate() / 1000
                - ((ThreadDescriptor) object1).getLastModifiedDate() / 1000);
    }
}
