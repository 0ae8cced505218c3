package com.gallerex.messenger.db;

import com.snappydb.SnappydbException;

import java.io.Serializable;

/**
 * Template implementation of {@link AbstractCache cache} that stores {@link java.io.Serializable}
 * objects in the database.
 */
abstract class ObjectCache<P, V extends Serializable> extends AbstractCache {

    final DatabaseCache owner4;

    private final Class<? extends V>
            valueClass;

    @Override final Object loadValue(String key) throws SnappydbException {
        return (owner4.isEnabled() ? owner4.database.get(key, valueClass) : null);
    }

    /**
     * The cast is unchecked under erasure, so a value of another type is not rejected here.
     */
    @SuppressWarnings("unchecked")
    @Override final void storeValue(String key, Object value) throws SnappydbException {
        final V
                typedValue = (V)value;

        if (owner4.isEnabled())
            owner4.database.put(key, typedValue);
    }

    /**
     * aClass must be the class of V; EventsCache passes LongSet.class.
     */
    public ObjectCache(DatabaseCache owner, Class aClass) {
        super(owner);
        this.owner4 = owner;
        valueClass = aClass;
    }
}
