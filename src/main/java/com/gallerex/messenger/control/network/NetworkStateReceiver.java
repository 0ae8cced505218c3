/*
 * Handles system connectivity broadcasts: derives a state from the no-connectivity extra, updates
 * the shared manager, starts an events fetch when a connection appears, and rebroadcasts the state
 * for the banner receivers. Any exception is logged, not thrown.
 */
package com.gallerex.messenger.control.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.gallerex.messenger.gcm.EventsSyncManager;
import com.gallerex.messenger.utils.Logger;

public class NetworkStateReceiver extends BroadcastReceiver
{
    private static long lastCheckTime = -1;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String action = intent.getAction();
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && !action.equals("android.net.conn.CONNECTIVITY_CHANGE_IMMEDIATE"))
            {
                Logger.log("NetworkStateReceiver", "onReceive called with action: " + action);
                return;
            }


            NetworkState state = null;
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity)
            {
                state = NetworkState.NOT_CONNECTED;
            }
            else
            {
                state = NetworkState.CONNECTED;
            }

            // Unchanged state: only a change of network type, such as mobile to Wi-Fi, is acted
            // on, by recording the type and perhaps fetching.
            if (state.equals(NetworkStateManager.getInstance().state))
            {
                int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                if (networkType != NetworkStateManager.getInstance().networkType)
                {
                    NetworkStateManager.getInstance().networkType = networkType;

                    long now = System.currentTimeMillis();
                    // Fetches here are throttled to one per 300000 ms: with lastCheckTime 1000 and
                    // now 200000 the fetch is skipped; -1 means none yet. A disconnected broadcast
                    // never fetches.
                    if (noConnectivity || lastCheckTime >= 0 && now - lastCheckTime <= 300000)
                    {
                        // too soon after the last fetch: skipped
                    }
                    else
                    {
                        EventsSyncManager.getInstance().onFetchStart();
                        lastCheckTime = now;
                    }
                }
            }
            else
            {
                // A real transition notifies listeners through the manager and fetches at once,
                // bypassing the throttle and leaving lastCheckTime as it is.
                NetworkStateManager.getInstance().setState(state);
                if (!noConnectivity)
                {
                    EventsSyncManager.getInstance().onFetchStart();
                }

                Intent stateIntent = new Intent(".NETWORK_STATE").putExtra(".EXTRA_IS_NETWORK_CONNECTED", !noConnectivity);
                context.sendBroadcast(stateIntent);
            }
        }
        catch (Exception e)
        {
            Logger.logException("NetworkStateReceiver", e);
        }
    }
}
