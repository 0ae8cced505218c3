package com.gallerex.messenger.db;

import com.snappydb.SnappydbException;

/**
 * Long-specialized {@link AbstractCache cache implementation}.
 */
abstract class LongCache<P> extends AbstractCache {

    final DatabaseCache owner3;

    LongCache(DatabaseCache owner3) {
        super(owner3);
        this.owner3 = owner3;
    }

    /**
     * Checks isEnabled again, because this can be reached without going through get.
     */
    @Override final Object loadValue(String key) throws SnappydbException {
        return (owner3.isEnabled() ? owner3.database.getLong(key) : null);
    }

    /**
     * A non-Long value throws ClassCastException. writeValue catches only SnappydbException, so
     * the error escapes put.
     */
    @Override final void storeValue(String key, Object value) throws SnappydbException {
        final Long longValue = (Long)value;
        if (owner3.isEnabled())
            owner3.database.putLong(key, longValue.longValue());
    }
}
