package com.gallerex.messenger.db;

import android.support.annotation.Nullable;

import com.gallerex.messenger.utils.Logger;
import com.snappydb.SnappydbException;

import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * <p>
 * Base class for caches persisted in the key-value database. Keys are built from
 * {@link #keyFormat()}; a null value is stored as an ":empty" marker key.
 * </p>
 *
 * <p>
 * Also provides {@link #clearMatching(Object)} to delete all cache values equal to
 * a specific value.
 * </p>
 *
 * @see {@link ObjectCache}
 * @see {@link StringCache}
 */
public abstract class AbstractCache<P, V> {

    final DatabaseCache owner;

    public AbstractCache(DatabaseCache owner) { this.owner = owner; }

    /* No assumptions about the various caches' key types */
    private String formatKey(P key) { return MessageFormat.format(keyFormat(), key); }

    /**
     * @param  key Some value used to identify caches
     * @return whether a value or an empty marker is cached for the key
     */
    public final boolean containsKey(P key)    {
        // A key counts as present when either it or its ":empty" marker passes the check, so a
        // cached null is a hit.
        return (owner.isEnabled() && hasStoredKey(formatKey(key)));
    }

    /**
     * @param  key Some value used to identify caches
     * @return corresponding value, if it is in the cache;
     *         null otherwise
     */
    public final V get(P key) { return (owner.isEnabled() ? readValue(formatKey(key)) : null); }

    /**
     * Inserts the given value into the cache, under the given key
     *
     * @param  key Some value used to identify caches
     * @param  value value to store; null stores an empty marker
     * @return true if the value was successfully stored in the database,
     *         or false if the value could not be stored, or if the caches are disabled
     */
    public final boolean put(P key, @Nullable V value) {
        // Returns false without writing when the cache is disabled.
        return (owner.isEnabled() && writeValue(formatKey(key), value));
    }

    /**
     * Deletes from the database all keys of this cache's format whose value equals the given value.
     *
     * @return number of deleted keys
     */
    @SuppressWarnings("unchecked")
    public final int clearMatching(V valueContent) {
        // Returns 0 without touching the database when the cache is disabled or valueContent is
        // null.
        int clearedValues = 0;
        if (owner.isEnabled() && ((valueContent != null))) {
            try {
                final com.snappydb.DB database = owner.database;
                // ".*" fills the placeholder: "p{0}:name" gives "^p.*:name$", so ":empty" marker
                // keys of that format do not match.
                final Pattern matchingKeys = buildPattern();

                // Every key in the database is tested. A value equal to valueContent is counted
                // only when deleteKey reports a real deletion.
                for (String[] keys : database.allKeysIterator().byBatch(100))
                    for (String key : keys)
                        if (matchingKeys.matcher(key).find()) {
                            final V actualValue =
                                    readValue(key);
                            if (valueContent.equals(actualValue))
                                if (deleteKey(key)) {
                                    clearedValues++;
                                }
                        }
            } catch (SnappydbException e) {
                // An error stops the scan; keys deleted before it stay deleted and are included in
                // the returned count.
                Logger.error(DatabaseCache.TAG,
                        new StringBuilder("An error occurred while clearing value ")
                                .append(valueContent).append(" using key pattern ")
                                .append(buildPattern()).toString(), e);
            }
        }
        return clearedValues;
    }

    private Pattern buildPattern() {
        // A format without a placeholder gives an exact-match pattern such as "^p:contacts$".
        return Pattern.compile("^" + MessageFormat.format(keyFormat(), ".*") + "$");
    }

    private V readValue(String key) {
        // Null is returned for a cached empty marker, a missing key, or any database error. Only
        // errors whose message lacks "NotFound" are logged.
        V value = null;
        try {
            final com.snappydb.DB database = owner.database;
            // A stored ":empty" marker means the key was cached without a value
            if (!database.exists(key + ":empty"))
                value = loadValue(key);
        } catch (com.snappydb.SnappydbException e) {
            if ((e.getMessage() != null) && !e.getMessage().contains("NotFound"))
                Logger.error(DatabaseCache.TAG,
                        new StringBuilder("Unable to extract from cache value for key '").append(key).append("'")
                                .toString(), e);
        }
        return value;
    }

    private boolean writeValue(final String key, @Nullable V value) {
        try {
            // Storing null writes only the marker. An older value under the key stays in place but
            // is hidden, because readValue checks the marker first.
            if (value == null) {
                final com.snappydb.DB database = owner.database;
                database.put(key + ":empty", Boolean.TRUE);
            } else {
                // The value is stored before the marker is removed, so a failed store leaves the
                // previous state and returns false.
                storeValue(key, value);
                deleteKey(key + ":empty"); // delete leftover 'empty key' if present
            }
        } catch (SnappydbException e) {
            Logger.error(DatabaseCache.TAG,
                    new StringBuilder("Unable to persist in cache value '")
                            .append(value).append("'").append(" in key ").append("'").append(key).append("'")
                            .toString(), e);
            return false;
        }
        return true;
    }

    private boolean hasStoredKey(final String key) {
        boolean exists = false;
        try {
            final com.snappydb.DB database = owner.database;
            // A database error is logged and reported as a miss.
            exists = (database.exists(key) || database.exists(key + ":empty"));
        } catch (com.snappydb.SnappydbException e) {
            Logger.error(DatabaseCache.TAG,
                            new StringBuilder("Unable to check existence of key '").append(key).append("'")
                                    .toString(), e);
        }
        return exists;
    }

    /**
     * Also returns false when the key was absent, so clearMatching counts only real deletions.
     */
    private boolean deleteKey(final String key) {
        boolean deleted = false;
        try {
            owner.database.del(key);
            deleted = true;
        } catch (com.snappydb.SnappydbException e) {
            // NotFound exception is ignored here because the value was not in DB anyway
            if ((e.getMessage() != null) && !e.getMessage().contains("NotFound"))
                Logger.error(DatabaseCache.TAG,
                        new StringBuilder("Unable to clear cache value for key '").append(key).append("'")
                                .toString(), e);
        }
        return deleted;
    }

    /**
     * Implementations return null when the cache is disabled.
     */
    abstract V loadValue(String key) throws SnappydbException;

    /**
     * A MessageFormat pattern with {0} for the key. String keys are inserted as-is, while a number
     * would get locale grouping such as "1,234".
     */
    abstract String keyFormat();

    /**
     * Implementations write nothing when the cache is disabled.
     */
    abstract void storeValue(String key, V value) throws SnappydbException;
}
