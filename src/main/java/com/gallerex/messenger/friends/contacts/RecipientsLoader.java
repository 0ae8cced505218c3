/*
 * Loads the contacts and recent threads offered as recipients on a background thread and keeps the
 * last result in data. onStartLoading delivers that cached result at once and reloads only when
 * content changed or nothing is cached; onReset discards it.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.gallerex.messenger.chat.model.RecipientsData;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class RecipientsLoader extends AsyncTaskLoader<RecipientsData> {

    private final boolean includeUsersFromInvi;
    private final boolean includeOnlyInviUsers;
    private final boolean excludeGroupChats;
    private RecipientsData data;

    public RecipientsLoader(Context context, boolean excludeGroupChats) {
        super(context);
        // Contacts from INVI are always included and are not limited to INVI users; only
        // group-chat exclusion is set by the caller.
        includeUsersFromInvi = true;
        includeOnlyInviUsers = false;
        this.excludeGroupChats = excludeGroupChats;
    }

    @Override
    protected final void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onReset() {
        super.onReset();
        data = null;
    }

    @Override
    public final RecipientsData loadInBackground() {
        List<UserDescriptor> contacts = InviDatabaseHelper.getInstance().loadContacts(includeUsersFromInvi, false, includeOnlyInviUsers, true);
        ArrayList<ThreadDescriptor> threads = InviDatabaseHelper.getInstance().loadThreads(7, excludeGroupChats);
        int i;
        List<UserDescriptor> numbersList = new ArrayList<>();
        /*
        - take the leading elements whose display name (without + - ( ) characters) passes the check
        - and attach them to the end
         */
        for (i = 0; i < contacts.size(); i++) {
            // The regex strips the + - ( ) characters before the digits-and-spaces check. Example:
            // the contacts "+1 555", "(555) 12", "Alice", "Bob" become "Alice", "Bob", "+1 555",
            // "(555) 12". The loop stops at the first name that fails, so a numeric name after
            // "Alice" stays where it is.
            if (StringUtils.isNumericSpace(contacts.get(i).displayName.replaceAll("\\+?+\\-?+\\(?+\\)?", ""))) {
                numbersList.add(contacts.get(i));
            } else {
                break;
            }
        }
        if (numbersList.size() > 0) {
            contacts = contacts.subList(numbersList.size(), contacts.size());
            contacts.addAll(numbersList);
        }
        // Cached so that onStartLoading can hand it back without reloading.
        data = new RecipientsData(threads, contacts);
        return data;
    }
}
