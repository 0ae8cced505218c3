/*
 * Filters the contact picker lists for ContactsAdapter. performFiltering builds new thread and
 * user lists from the adapter's base lists, and publishResults swaps them into the adapter. Under
 * the Android Filter contract, filtering runs on a worker thread and publishing runs on the UI
 * thread, so results pass between them only through ContactsFilterResults. Threads and users match
 * by word-start text or by the query's digits inside a normalized phone. Entries that would repeat
 * the typed phone contact, the active thread or an already matched thread are dropped.
 */
package com.gallerex.messenger.friends.contacts;

import android.widget.Filter;

import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The search text is kept in constraint so getView can highlight matches.
 */
final class ContactsFilter extends Filter{

    /**
     * Supplies the base lists read while filtering and receives the lists written on publish.
     */
    final ContactsAdapter adapter;
    CharSequence constraint;

    ContactsFilter(ContactsAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns false for a null thread. The pattern begins and ends with .*, so matches() here
     * works as a search inside the whole title. Phone matching needs at least one digit in the
     * query: "ann" gives empty digits, so that query matches by text only.
     */
    private static boolean matchesThread(ThreadDescriptor thread, Pattern pattern, CharSequence digits) {
        boolean doesMatch = false;
        if (thread != null) {
            // Group threads may also match on the member list. Every thread can match on its
            // title, or on digits found inside its normalized phone.
            if (thread.isGroup() && (pattern.matcher(thread.getTitleOrGroupName()).matches()
                    || pattern.matcher(thread.getGroupMembersAsString()).matches())) {
                doesMatch = true;
            } else if (pattern.matcher(thread.getTitleOrGroupName()).matches() ||
                    (digits != null && digits.length() > 0 &&
                            thread.getNormalizedPhone() != null && thread.getNormalizedPhone().contains(digits))) {
                doesMatch = true;
            }
        }
        return doesMatch;
    }

    @Override
    protected final FilterResults performFiltering(CharSequence query) {
        // Stored before the pattern is built, because the pattern is made from this field rather
        // than from query.
        constraint = query;
        FilterResults results = new FilterResults();
        int count;
        // Whitespace-only queries count as blank, so "  " also restores the base lists.
        if (StringUtils.isBlank(query)) {
            // An empty search restores the base lists. The count still includes the phone contact
            // and active thread rows.
            results.values = new ContactsFilterResults(adapter.activeThread, adapter.filteredThreads, adapter.filteredUsers);
            count = adapter.filteredThreads.size() + (adapter.phoneContact == null ? 0 : 1) + (adapter.activeThread == null ? 0 : 1);
            count += adapter.filteredUsers.size();
        } else {
            ArrayList<ThreadDescriptor> filteredThreads = new ArrayList<>();
            ArrayList<UserDescriptor> filteredUsers = new ArrayList<>();
            // Keeps only digits for phone matching. For example, "+1 (555)" becomes "1555".
            CharSequence digits = String.valueOf(query).trim().replaceAll("[^0-9]", "");
            // Matches the quoted search text case-insensitively at the start of any word. For
            // example, "ann" matches "Jo Anna" but not "Joanna".
            Pattern pattern = Pattern.compile(String.format("(?i).*(^|\\b)%s.*", Pattern.quote(constraint.toString())));
            // Stays null unless the active thread matches. When set, its address is used below to
            // drop copies of it from the thread list.
            ThreadDescriptor thread = null;
            if (matchesThread(adapter.activeThread, pattern, digits)) {
                thread = adapter.activeThread;
            }
            for (ThreadDescriptor tempThread : adapter.filteredThreads) {
                // Skips threads that would repeat the typed phone contact or the matched active
                // thread.
                if ((adapter.phoneContact != null && tempThread.getUnNormalizedPhone() != null
                        && tempThread.getUnNormalizedPhone().equals(adapter.phoneContact.phone))
                        || (thread != null && tempThread.getAddress() != null &&
                        tempThread.getAddress().equals(thread.getAddress()))) {
                    continue;
                }
                if (matchesThread(tempThread, pattern, digits)) {
                    filteredThreads.add(tempThread);
                }
            }
            for (UserDescriptor tempUser : adapter.filteredUsers) {
                // skip user with same address as newly added
                if (tempUser.phone != null) {
                    boolean isRepeated = true;
                    // Users without a phone are never skipped. Others are dropped if they
                    // duplicate the typed number or a thread that has already matched.
                    if (adapter.phoneContact == null || !tempUser.phone.equals(adapter.phoneContact.phone)) {
                        isRepeated = false;
                        for (ThreadDescriptor tempThreadFiltered : filteredThreads) {
                            if (tempThreadFiltered.getNormalizedPhone() != null &&
                                    tempThreadFiltered.getNormalizedPhone().equals(tempUser.getNormalizedPhone())) {
                                isRepeated = true;
                                break;
                            }
                        }
                    }
                    if (isRepeated) {
                        continue;
                    }
                }
                // A user matches by display name, which must be non-null for the matcher, or by
                // the query's digits inside the normalized phone.
                if (pattern.matcher(tempUser.displayName).matches() || (digits != null && digits.length() > 0 &&
                        tempUser.getNormalizedPhone() != null && tempUser.getNormalizedPhone().contains(digits))) {
                    filteredUsers.add(tempUser);
                }
            }

            // A null selected thread tells publishResults to turn the active row off.
            results.values = new ContactsFilterResults(thread, filteredThreads, filteredUsers);
            count = filteredThreads.size() + (thread == null ? 0 : 1) + filteredUsers.size();
            // The phone contact row is counted whenever it exists, even though it is not in the
            // results. For example, 2 threads, a matched active thread, 3 users and a phone
            // contact give 2 + 1 + 3 + 1 = 7.
            count += adapter.phoneContact == null ? 0 : 1;
        }
        results.count = count;
        return results;
    }

    @Override
    protected final void publishResults(CharSequence query, FilterResults results) {
        // Filter calls this on the UI thread, so the adapter fields below are only changed there.
        ContactsFilterResults contactsFilterResults = (ContactsFilterResults) results.values;
        boolean isNewDataSet = false;
        if (results.values != null) {
            // Lists are compared by reference. A non-empty search always produces new lists, while
            // clearing the search only notifies if the adapter was showing other lists.
            if (adapter.threads != contactsFilterResults.threads ||
                    adapter.users != contactsFilterResults.users ||
                    adapter.hasActiveThread != (contactsFilterResults.selectedThread != null)) {
                isNewDataSet = true;
            }
            // Only the flag changes here; activeThread keeps its value, so a later search can show
            // it again.
            adapter.hasActiveThread = contactsFilterResults.selectedThread != null;
            // notifyDataSetChanged runs only on a change, so clearing an already clear search
            // triggers no redraw.
            if (isNewDataSet) {
                adapter.users = contactsFilterResults.users;
                adapter.threads = contactsFilterResults.threads;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
