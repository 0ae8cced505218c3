/*
 * Base for caches holding Long values, read and written with the database's long accessors;
 * subclasses supply only the key format.
 */
package com.gallerex.messenger.db;

import com.snappydb.SnappydbException;

/**
 * Long-specialized {@link AbstractCache cache implementation}.
 */
abstract class LongCache<P> extends AbstractCache<P, Long> {

    LongCache(DatabaseCache owner) {
        super(owner);
    }

    @Override final Long loadValue(String key) throws SnappydbException {
        return (owner.isEnabled() ? owner.database.getLong(key) : null);
    }

    @Override final void storeValue(String key, Long value) throws SnappydbException {
        // Unboxing needs a non-null value; AbstractCache.put sends null to the empty marker
        // instead of here.
        if (owner.isEnabled())
            owner.database.putLong(key, value.longValue());
    }
}
