package com.gallerex.messenger.db;

/**
 * Specialized {@link AbstractCache cache implementation} that stores sets of IDs per event key.
 */
final class EventsCache extends ObjectCache<String, LongSet> {

    /**
     * valueClass is the value class used for reads; DatabaseCache passes LongSet.class.
     */
    EventsCache(DatabaseCache owner, Class<LongSet> valueClass) {
        super(owner, valueClass);
    }

    @Override final String keyFormat() { return DatabaseCache.EVENTS_FORMAT; }
}
