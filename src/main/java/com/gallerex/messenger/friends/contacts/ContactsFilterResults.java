/*
 * Bundles an optional selected thread with lists of threads and users so they travel together as
 * one value.
 */
package com.gallerex.messenger.friends.contacts;

import android.support.annotation.Nullable;

import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import java.util.ArrayList;

final class ContactsFilterResults {
    @Nullable
    public final ThreadDescriptor selectedThread;
    /**
     * The fields are final, but the lists they hold stay mutable.
     */
    public final ArrayList<ThreadDescriptor> threads;
    public final ArrayList<UserDescriptor> users;

    public ContactsFilterResults(@Nullable ThreadDescriptor thread, ArrayList<ThreadDescriptor> threads, ArrayList<UserDescriptor> users) {
        selectedThread = thread;
        this.threads = threads;
        this.users = users;
    }
}
