package com.gallerex.messenger.db;

/**
 * String-specialized {@link AbstractCache cache implementation} for chat photos
 * by participant.
 */
final class ChatPhotoCache extends StringCache<String> {

    ChatPhotoCache(DatabaseCache owner) {
        super(owner);
    }

    /**
     * A participant key "x" is stored under "px:chatPhoto".
     */
    @Override final String keyFormat() { return DatabaseCache.CHAT_PHOTO_FORMAT; }

}
