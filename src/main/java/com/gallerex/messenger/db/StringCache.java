package com.gallerex.messenger.db;

import com.snappydb.SnappydbException;

/**
 * String-specialized {@link AbstractCache cache implementation}.
 */
abstract class StringCache<P> extends AbstractCache {

    final DatabaseCache owner2;

    StringCache(DatabaseCache owner2) {
        super(owner2);
        this.owner2 = owner2;
    }

    /**
     * Checks isEnabled again, because this can be reached without going through get.
     */
    @Override final Object loadValue(String key) throws SnappydbException {
        return (owner2.isEnabled() ? owner2.database.get(key) : null);
    }

    /**
     * A non-String value throws ClassCastException. writeValue catches only SnappydbException, so
     * the error escapes put.
     */
    @Override final void storeValue(String key, Object value) throws SnappydbException {
        final String stringValue = (String)value;
        if (owner2.isEnabled())
            owner2.database.put(key, stringValue);
    }
}
