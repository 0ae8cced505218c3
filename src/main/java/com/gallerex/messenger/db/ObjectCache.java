package com.gallerex.messenger.db;

import com.snappydb.SnappydbException;

import java.io.Serializable;

/**
 * Template implementation of {@link AbstractCache cache} that stores {@link java.io.Serializable}
 * objects in the database.
 */
abstract class ObjectCache<P, V extends Serializable> extends AbstractCache<P, V> {

    private final Class<? extends V>
            valueClass;

    @Override final V loadValue(String key) throws SnappydbException {
        return (owner.isEnabled() ? owner.database.get(key, valueClass) : null);
    }

    /**
     * Under erasure only Serializable is checked, so a value of another type is not rejected here.
     */
    @Override final void storeValue(String key, V value) throws SnappydbException {
        if (owner.isEnabled())
            owner.database.put(key, value);
    }

    /**
     * valueClass must be the class of V; EventsCache passes LongSet.class.
     */
    public ObjectCache(DatabaseCache owner, Class<? extends V> valueClass) {
        super(owner);
        this.valueClass = valueClass;
    }
}
