// Stand-in for Google Play services' fused location provider
// (com.google.android.gms.location.FusedLocationProviderApi): it hands on the device's last known
// location and later updates from android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<GoogleApiClient, List<android.location.LocationListener>> forwarders =
            new HashMap<GoogleApiClient, List<android.location.LocationListener>>();

    FusedLocationProviderApi() {
    }

    /**
     * Hands the newest last known location to the listener at once, then every update the device's
     * providers report until the client disconnects.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        Location newest = null;
        final List<android.location.LocationListener> registered = new ArrayList<android.location.LocationListener>();
        for (String provider : manager.getAllProviders()) {
            try {
                final Location last = manager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
                final android.location.LocationListener forwarder = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                manager.requestLocationUpdates(provider, 0L, 0f, forwarder, Looper.getMainLooper());
                registered.add(forwarder);
            } catch (SecurityException | IllegalArgumentException e) {
                // provider not allowed or not present: skip it
            }
        }
        synchronized (forwarders) {
            List<android.location.LocationListener> list = forwarders.get(client);
            if (list == null) {
                forwarders.put(client, registered);
            } else {
                list.addAll(registered);
            }
        }
        if (newest != null) {
            listener.onLocationChanged(newest);
        }
    }

    /** Stops the updates requested through the client (called when it disconnects). */
    public void removeLocationUpdates(GoogleApiClient client) {
        final List<android.location.LocationListener> list;
        synchronized (forwarders) {
            list = forwarders.remove(client);
        }
        if (list == null) {
            return;
        }
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        for (android.location.LocationListener forwarder : list) {
            manager.removeUpdates(forwarder);
        }
    }
}
