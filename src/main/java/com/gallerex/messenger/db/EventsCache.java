package com.gallerex.messenger.db;

/**
 * Specialized {@link AbstractCache cache implementation} that stores sets of IDs per event key.
 */
final class EventsCache extends ObjectCache<String, LongSet> {

    final DatabaseCache owner2;

    /**
     * aClass is the value class used for reads; DatabaseCache passes LongSet.class.
     */
    EventsCache(DatabaseCache owner2, Class aClass) {
        super(owner2, aClass);
        this.owner2 = owner2;
    }

    @Override final String keyFormat() { return DatabaseCache.EVENTS; }
}
