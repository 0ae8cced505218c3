package com.gallerex.messenger.db;

/**
 * Specialized {@link AbstractCache cache implementation} that stores Thread IDs by
 * account ID.
 */
final class ThreadIdCache extends LongCache<String> {

    ThreadIdCache(DatabaseCache owner) {
        super(owner);
    }

    /**
     * Account "7" maps to "a7:threadId"; values are stored as longs.
     */
    @Override final String keyFormat() { return DatabaseCache.THREAD_ID_FORMAT; }
}
