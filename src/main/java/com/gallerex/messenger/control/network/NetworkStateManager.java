/*
 * Lazily created singleton holding the app's connectivity state and telling registered listeners
 * when it changes. The constructor seeds the state from isConnected, which asks the system
 * connectivity service about the active network, then mobile, then Wi-Fi. NetworkStateReceiver
 * compares each broadcast against state and networkType and calls setState on a change.
 */
package com.gallerex.messenger.control.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gallerex.messenger.InviApplication;

import java.util.ArrayList;

public final class NetworkStateManager {
    private static NetworkStateManager           instance  = null;

    private final          Context               context;
    public       NetworkState                  state     = NetworkState.NOT_CONNECTED;
    /**
     * -1 until the receiver records a network type from a broadcast; package-private so the
     * receiver can write it.
     */
    int networkType = -1;
    public final ArrayList<NetworkStateListener> listeners =  new ArrayList<>();

    private NetworkStateManager(Context context)
    {
        this.context = context;
        // state starts as NOT_CONNECTED, so only a connected start changes it, and the listener
        // list is still empty here, so nobody is told.
        this.setState(isConnected() ? NetworkState.CONNECTED : NetworkState.NOT_CONNECTED);
    }

    public static void init(Context context)
    {
        instance = new NetworkStateManager(context);
    }

    public final void addListener(NetworkStateListener networkStateListener)
    {
        if (!listeners.contains(networkStateListener))
        {
            listeners.add(networkStateListener);
        }

        // A new listener gets the current state at once, even if it was already registered; it is
        // never added twice.
        networkStateListener.onNetworkStateChanged(this.state);
    }

    public static NetworkStateManager getInstance()
    {
        if (instance == null)
        {
            init(InviApplication.getInstance());
        }
        return instance;
    }

    public final void setState(NetworkState state)
    {
        // An unchanged state is ignored, so listeners hear only transitions.
        if (!this.state.equals(state))
        {
            this.state = state;
            for (NetworkStateListener listener : this.listeners)
            {
                listener.onNetworkStateChanged(this.state);
            }
        }
    }

    public static boolean isConnected()
    {
        ConnectivityManager manager = InviApplication.getInstance().getConnectivityManager();

        boolean isConnected = false;
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Any of the three networks connected or connecting counts as connected; false only when
        // none is.
        if (networkInfo != null && networkInfo
                .isConnectedOrConnecting())
        {
            isConnected = true;
        }
        else
        {
            NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.isConnectedOrConnecting())
            {
                isConnected = true;
            }
            else
            {
                NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && wifiInfo.isConnectedOrConnecting())
                {
                    isConnected = true;
                }
            }
        }

        return isConnected;
    }
}
