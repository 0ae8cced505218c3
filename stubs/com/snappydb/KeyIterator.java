// Stands in for com.snappydb.KeyIterator of the SnappyDB key-value library (not served): the keys
// of a store, handed out in batches.
package com.snappydb;

import java.util.ArrayList;
import java.util.List;

public class KeyIterator {

    private final String[] keys;

    KeyIterator(String[] keys) {
        this.keys = keys;
    }

    /** The keys as they were when the iterator was made, in one batch. */
    public Iterable<String[]> a() {
        List<String[]> batches = new ArrayList<>();
        if (keys.length > 0) {
            batches.add(keys);
        }
        return batches;
    }
}
