/*
 * Collects the threads a search matches. ThreadFilter wraps this builder in its filter results,
 * and the adapter takes over the list when results are published.
 */
package com.gallerex.messenger.friends.contacts;

import com.gallerex.messenger.model.descriptors.ThreadDescriptor;

import java.util.ArrayList;
import java.util.List;

final class FilterResultsBuilder {

    final List<ThreadDescriptor> results;

    FilterResultsBuilder() {
        results = new ArrayList<ThreadDescriptor>();
    }

    public void addThread(Object thread) {
        results.add((ThreadDescriptor) thread);
    }
}
