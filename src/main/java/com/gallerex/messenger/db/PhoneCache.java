package com.gallerex.messenger.db;

/**
 * String-specialized {@link AbstractCache cache implementation} for phone numbers
 * by user.
 */
final class PhoneCache extends StringCache<String> {

    PhoneCache(DatabaseCache owner) {
        super(owner);
    }

    /**
     * A user key "42" is stored under "u42:phone".
     */
    @Override final String keyFormat() { return DatabaseCache.PHONE_FORMAT; }

}
