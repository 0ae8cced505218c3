package com.gallerex.messenger.db;

/**
 * String-specialized {@link AbstractCache cache implementation} stored under the contacts key.
 */
final class ContactsCache extends StringCache<Void> {

    ContactsCache(DatabaseCache owner) {
        super(owner);
    }

    /**
     * The format has no placeholder, so the cache always uses the single key "p:contacts".
     */
    @Override final String keyFormat() { return DatabaseCache.CONTACTS_FORMAT; }
}
