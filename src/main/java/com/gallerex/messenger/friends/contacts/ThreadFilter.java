package com.gallerex.messenger.friends.contacts;

import android.widget.Filter;

import com.gallerex.messenger.model.descriptors.ThreadDescriptor;

import java.util.regex.Pattern;

/**
 * Matches adapter.threads against the search text. The adapter's filtered list is replaced under
 * adapter.lock.
 */
final class ThreadFilter extends Filter {

    final ThreadListAdapter adapter;

    ThreadFilter(ThreadListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
        // A null or empty prefix leaves this null, which publishResults treats as clearing the
        // search.
        FilterResults filterResults = null;
        if (prefix != null &&
            prefix.length() > 0) {
            final FilterResultsBuilder filterResultsBuilder = new FilterResultsBuilder();

            // Shortcut the search if the list contains no entries.
            if (adapter.threads.size() == 0) {
                filterResults = toFilterResults(filterResultsBuilder);
            } else {
                // Compile a regular expression for searching conversation names.
                // The "(^|\b)" prefix causes matches at the beginning of any word.
                final Pattern threadMatch =
                    Pattern.compile(String.format("(?i).*(^|\\b)%s.*", Pattern.quote(String.valueOf(prefix))));

                // Strip any non-digit characters from the search text so we can compare
                // the numeric digit string against the normalized phone number.
                String numericSearchText = String.valueOf(prefix).trim().replaceAll("[^0-9]", "");

                // The adapter lock is held for the whole walk over threads.
                synchronized (adapter.lock) {
                    for (final ThreadDescriptor item : adapter.threads) {
                        if (null != item) {
                            if (item.isGroup() &&
                                (threadMatch.matcher(item.getTitleOrGroupName()).matches() ||
                                 threadMatch.matcher(item.getGroupMembersAsString()).matches())) {
                                // This item is a group thread, match against the title string and
                                // each of the individual group member names.
                                filterResultsBuilder.addThread(item);
                            } else if (threadMatch.matcher(item.getTitleOrGroupName()).matches() ||
                                       (numericSearchText != null && numericSearchText.length() > 0 &&
                                        item.getNormalizedPhone() != null &&
                                        item.getNormalizedPhone().contains(numericSearchText))) {
                                // Otherwise match against the title string or the normalized phone number.
                                filterResultsBuilder.addThread(item);
                            }
                        }
                    }
                }
                filterResults = toFilterResults(filterResultsBuilder);
            }
        }

        return filterResults;
    }

    /**
     * FilterResults can only be made inside a Filter, so the builder's results are wrapped here.
     */
    private static FilterResults toFilterResults(FilterResultsBuilder builder) {
        final FilterResults filterResults = new FilterResults();
        filterResults.values = builder;
        filterResults.count = builder.results.size();
        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence prefix, FilterResults filterResults) {
        synchronized (adapter.lock) {
            // Null results set filteredThreads to null, so getCount and getItem go back to the
            // full list.
            if (filterResults == null) {
                adapter.filteredThreads = null;
            } else {
                final FilterResultsBuilder values = (FilterResultsBuilder) filterResults.values;
                adapter.filteredThreads = values.results;
            }
        }
        // Called outside the lock, after the filtered list has been replaced.
        adapter.notifyDataSetInvalidated();
    }
}
