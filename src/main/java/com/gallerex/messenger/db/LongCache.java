package com.gallerex.messenger.db;

import com.snappydb.SnappydbException;

/**
 * Long-specialized {@link AbstractCache cache implementation}.
 */
abstract class LongCache<P> extends AbstractCache {

    LongCache(DatabaseCache owner) {
        super(owner);
    }

    /**
     * Checks isEnabled again, because this can be reached without going through get.
     */
    @Override final Object loadValue(String key) throws SnappydbException {
        return (owner.isEnabled() ? owner.database.getLong(key) : null);
    }

    /**
     * A non-Long value throws ClassCastException. writeValue catches only SnappydbException, so
     * the error escapes put.
     */
    @Override final void storeValue(String key, Object value) throws SnappydbException {
        final Long longValue = (Long)value;
        if (owner.isEnabled())
            owner.database.putLong(key, longValue.longValue());
    }
}
