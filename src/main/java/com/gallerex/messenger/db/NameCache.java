package com.gallerex.messenger.db;

/**
 * String-specialized {@link AbstractCache cache implementation} for participant names.
 */
final class NameCache extends StringCache<String> {

    NameCache(DatabaseCache owner) {
        super(owner);
    }

    /**
     * A participant key "x" is stored under "px:name".
     */
    @Override final String keyFormat() { return DatabaseCache.NAME_FORMAT; }
}
