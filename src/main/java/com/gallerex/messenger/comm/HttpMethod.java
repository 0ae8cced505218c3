/*
 * Lists the HTTP verbs a request can use; NO_CONNECTION marks a request not yet sent.
 */
package com.gallerex.messenger.comm;

public enum HttpMethod {
    NO_CONNECTION, POST, GET, DELETE, PUT, HEAD
}
