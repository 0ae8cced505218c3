package com.gallerex.messenger.db;

/**
 * String-specialized {@link AbstractCache cache implementation} for phone numbers
 * by user.
 */
final class PhoneCache extends StringCache<String> {

    final DatabaseCache owner;

    PhoneCache(DatabaseCache owner) {
        super(owner);
        this.owner = owner;
    }

    /**
     * A user key "42" is stored under "u42:phone".
     */
    @Override final String keyFormat() { return DatabaseCache.PHONE_FORMAT; }

}
