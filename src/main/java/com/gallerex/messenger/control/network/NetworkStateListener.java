/*
 * Called by the manager with the state on each change and on registration.
 */
package com.gallerex.messenger.control.network;

public interface NetworkStateListener {
    void onNetworkStateChanged(NetworkState state);
}
