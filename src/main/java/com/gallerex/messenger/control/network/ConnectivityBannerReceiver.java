/*
 * Shows or hides a connectivity banner in the activity a subclass supplies, driven by the state
 * broadcast. Flag and view are static, so the last receiver constructed owns the banner.
 */
package com.gallerex.messenger.control.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.gallerex.messenger.R;

public abstract class ConnectivityBannerReceiver extends BroadcastReceiver {
    public static boolean   bannerVisible = false;
    public static ViewGroup bannerView    = null;

    public ConnectivityBannerReceiver() {
        // getActivity is called from the super constructor, before the subclass's own fields are
        // set, so it must not depend on them.
        Window window = getActivity().getWindow();

        ViewGroup root      = (ViewGroup) window.findViewById(android.R.id.content);

        bannerView = (ViewGroup) root.findViewById(R.id.connectivity_banner);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the flag NetworkStateReceiver puts on its state broadcast; a missing extra reads
        // as disconnected, which shows the banner.
        boolean isConnected = intent.getBooleanExtra(".EXTRA_IS_NETWORK_CONNECTED", false);
        // the banner shows while there is no connection
        bannerVisible = !isConnected;
        if (bannerView != null) {
            bannerView.setVisibility(bannerVisible ? View.VISIBLE : View.GONE);
        }
    }

    public abstract Activity getActivity();
}
