package com.gallerex.messenger.db;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.gallerex.messenger.utils.Logger;

/**
 * Database caches that store the cached data in a key-value database,
 * so they are kept across application restarts.
 */
public class DatabaseCache {

    static final String
            TAG = DatabaseCache.class.getSimpleName();

    /**
     * Database instance to use for inserting cache values into a convenient storage that can be persisted across
     * sessions and runs of the application.
     */
    final com.snappydb.DB database;

    // Contacts
    public AbstractCache<Void, String>
            contactsCache = new ContactsCache(this);

    // Phone
    public AbstractCache<String, String>
            phoneCache = new PhoneCache(this);

    // User name
    public AbstractCache<String, String>
            nameCache = new NameCache(this);

    // Chat photos
    public AbstractCache<String, String>
            chatPhotoCache = new ChatPhotoCache(this);

    // Thread IDs
    public AbstractCache<String, Long>
            threadIdCache = new ThreadIdCache(this);

    /* Key formats */
    static final String
            CONTACTS_FORMAT = "p:contacts",
            NAME_FORMAT = "p{0}:name",
            PHONE_FORMAT = "u{0}:phone",
            EVENTS_FORMAT = "events:{0}",
            CHAT_PHOTO_FORMAT = "p{0}:chatPhoto",
            THREAD_ID_FORMAT = "a{0}:threadId";

    // Events
    public AbstractCache<String, LongSet>
        eventsCache = new EventsCache(this, LongSet.class);

    /**
     * A null database disables every cache: get returns null, put false, containsKey false, and
     * clearMatching 0.
     */
    final boolean isEnabled()            { return (database != null); }

    /**
     * Provides the caches with a local database to use for persisting
     * the cached values (at least as long as the {@link #database instance} is open and is
     * usable for putting objects into).
     */
    public DatabaseCache(final com.snappydb.DB database) {
        // The caches are built in field initializers before this assignment. That is harmless
        // because they only keep this owner and read database at call time.
        this.database = database;

        if (!isEnabled()) {
            Logger.warn(TAG, "Cache cannot be used. DB instance: " + database + " | Cache enabled? true");
            Crashlytics.log(Log.WARN, TAG, "Cache cannot be used. DB instance: " + database + " | Cache enabled? true");
        }
    }
}
