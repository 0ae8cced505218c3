package com.gallerex.messenger.chat.views.camera;

/**
 * Log tag of the in-chat camera.
 */
final class LogTags {

    static final String TAG = "ChatCamera";

    private LogTags() {
    }
}
