package com.gallerex.messenger.utils;

/**
 * Told when the account's auth token has been fetched again.
 */
public interface AccountListener {
    void onAccountUpdated(String phoneNumber);
}
