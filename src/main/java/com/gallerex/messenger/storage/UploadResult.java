/*
 * Immutable outcome of RemoteStorage.putObject. FAILURE is one shared instance, and success(url)
 * wraps the given text, which putObject fills with its first response's body.
 */
package com.gallerex.messenger.storage;

/**
 * Success indication and optional result of an upload request
 */
public final class UploadResult {

    public static final UploadResult FAILURE = new UploadResult(false, null);

    public final boolean success;
    private final String url;

    public static UploadResult success(final String url)    { return new UploadResult(true, url); }

    private UploadResult(final boolean success, final String url) {
        this.success = success;
        this.url = url;
    }
}
