/*
 * Narrows the adapter's contact list to entries whose display name or phone number has a word
 * starting with the typed text, ignoring case. performFiltering builds the matching list from
 * adapter.filteredContacts, and publishResults swaps it into adapter.contacts and notifies the
 * adapter.
 */
package com.gallerex.messenger.friends.contacts;

import android.widget.Filter;

import com.gallerex.messenger.utils.contacts.model.ContactEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

final class InviteContactsFilter extends Filter {

    final InviteContactsAdapter adapter;
    CharSequence constraint;

    InviteContactsFilter(final InviteContactsAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    protected final FilterResults performFiltering(final CharSequence constraint) {
        this.constraint = constraint;
        FilterResults result = new FilterResults();
        // Null or blank input skips matching and returns the source list object itself, not a
        // copy.
        if (StringUtils.isBlank(constraint)) {
            result.count = adapter.filteredContacts.size();
            result.values = adapter.filteredContacts;
        } else {
            final List<ContactEntry> prefixFiltered = new ArrayList<ContactEntry>();

            // matches entries where a word starts with the constraint
            final Pattern wordStartPattern = Pattern.compile(String.format("(?i).*(^|\\b)%s.*", Pattern.quote(constraint.toString())));

            for (final ContactEntry contactEntry : adapter.filteredContacts) {
                // The constraint is quoted, so it is matched literally. For "jo", "Mary Jones"
                // matches because a word boundary precedes "J", but "Majors" does not.
                if (wordStartPattern.matcher(contactEntry.displayName).matches() || wordStartPattern.matcher(contactEntry.phoneNumber).matches()) {
                    prefixFiltered.add(contactEntry);
                }
            }

            result.count = prefixFiltered.size();
            result.values = prefixFiltered;
        }
        return result;
    }

    @Override
    protected final void publishResults(final CharSequence constraint, final FilterResults results) {
        // Identity check: if the result is the list already shown, no refresh is triggered.
        if (adapter.contacts != results.values) {
            adapter.contacts = ((ArrayList<ContactEntry>) results.values);
            adapter.notifyDataSetChanged();
        }
    }
}
