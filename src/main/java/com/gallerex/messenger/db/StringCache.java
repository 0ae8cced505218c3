/*
 * Base for caches holding String values in the key-value database. Subclasses supply only the key
 * format, and reads and writes do nothing when the owner has no database.
 */
package com.gallerex.messenger.db;

import com.snappydb.SnappydbException;

/**
 * String-specialized {@link AbstractCache cache implementation}.
 */
abstract class StringCache<P> extends AbstractCache<P, String> {

    StringCache(DatabaseCache owner) {
        super(owner);
    }

    @Override final String loadValue(String key) throws SnappydbException {
        return (owner.isEnabled() ? owner.database.get(key) : null);
    }

    @Override final void storeValue(String key, String value) throws SnappydbException {
        if (owner.isEnabled())
            owner.database.put(key, value);
    }
}
