/*
 * Checked exception with the fixed message "No credentials", holding the factory it was built
 * with.
 */
package com.gallerex.messenger.comm;

public final class NoCredentialsException extends Exception {
    final RequestFactory factory;

    public NoCredentialsException(RequestFactory factory) {
        super("No credentials");
        this.factory = factory;
    }
}
