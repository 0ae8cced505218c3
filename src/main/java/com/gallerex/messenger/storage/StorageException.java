package com.gallerex.messenger.storage;

/**
 * Raised when content fetched from the remote storage cannot be processed.
 */
public final class StorageException extends Exception {

    /**
     * Keeps the original error as the cause, so logs show both.
     */
    public StorageException(final String message, final Throwable cause)    { super(message, cause); }
}
