package com.gallerex.messenger.chat.model;

import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import java.util.List;

/**
 * What the recipient picker shows: the recent chats and the contacts.
 */
public class RecipientsData {

    public final List<ThreadDescriptor> threads;
    public final List<UserDescriptor> users;

    public RecipientsData(List<ThreadDescriptor> threads, List<UserDescriptor> users) {
        this.threads = threads;
        this.users = users;
    }
}
