package com.gallerex.messenger.friends.contacts;

import com.gallerex.messenger.model.descriptors.ThreadDescriptor;

import java.util.Comparator;

/**
 * Sorts the {@link ThreadDescriptor}s by date in descending order.
 */
public final class ThreadDateComparator implements Comparator<ThreadDescriptor> {

    @Override
    public int compare(ThreadDescriptor thread1, ThreadDescriptor thread2) {
        // Dates are divided to seconds before subtracting so the difference fits in an int. For
        // example, 5000 ms against 2000 ms gives 3, which puts thread2 first. Dates within the
        // same second compare equal.
        return (int) (thread2.getLastModifiedDate() / 1000
                - thread1.getLastModifiedDate() / 1000);
    }
}
