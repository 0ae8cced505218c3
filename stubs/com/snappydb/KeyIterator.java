// Stands in for com.snappydb.KeyIterator of the SnappyDB key-value library, whose served build needs
// its native Android libraries: the keys of a store, handed out in batches.
package com.snappydb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeyIterator {

    private final String[] keys;

    KeyIterator(String[] keys) {
        this.keys = keys;
    }

    /** The keys as they were when the iterator was made, at most size in each batch. */
    public Iterable<String[]> byBatch(int size) {
        List<String[]> batches = new ArrayList<>();
        for (int from = 0; from < keys.length; from += size) {
            batches.add(Arrays.copyOfRange(keys, from, Math.min(from + size, keys.length)));
        }
        return batches;
    }
}
