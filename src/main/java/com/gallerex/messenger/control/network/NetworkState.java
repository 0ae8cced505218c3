/*
 * The two connectivity states used by the manager, its listeners and the receiver.
 */
package com.gallerex.messenger.control.network;

public enum NetworkState {
    CONNECTED,
    NOT_CONNECTED
}
