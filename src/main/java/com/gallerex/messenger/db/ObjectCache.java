package com.gallerex.messenger.db;

import com.snappydb.SnappydbException;

import java.io.Serializable;

/**
 * Template implementation of {@link AbstractCache cache} that stores {@link java.io.Serializable}
 * objects in the database.
 */
abstract class ObjectCache<P, V extends Serializable> extends AbstractCache {

    private final Class<? extends V>
            valueClass;

    @Override final Object loadValue(String key) throws SnappydbException {
        return (owner.isEnabled() ? owner.database.get(key, valueClass) : null);
    }

    /**
     * The cast is unchecked under erasure, so a value of another type is not rejected here.
     */
    @SuppressWarnings("unchecked")
    @Override final void storeValue(String key, Object value) throws SnappydbException {
        final V
                typedValue = (V)value;

        if (owner.isEnabled())
            owner.database.put(key, typedValue);
    }

    /**
     * valueClass must be the class of V; EventsCache passes LongSet.class.
     */
    public ObjectCache(DatabaseCache owner, Class valueClass) {
        super(owner);
        this.valueClass = valueClass;
    }
}
