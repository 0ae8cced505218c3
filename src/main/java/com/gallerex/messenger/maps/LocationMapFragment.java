/*
 * Shows a map that either marks a location passed in as JSON or centers on the device, and sends
 * that location as a message on a long press. onCreate parses the arguments, onActivityCreated
 * sets up the map and location client, onResume connects the client and onPause disconnects it.
 * Once connected, onConnected asks for high-accuracy updates, which onLocationChanged keeps in
 * lastLocation, and moves the camera once. A long press snapshots the map and hands buildMessage's
 * result with the image to the hosting MainNavigationActivity's sender.
 */
package com.gallerex.messenger.maps;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.media.ContentType;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base fragment for invi location sharing.
 *
 */
public class LocationMapFragment extends SupportMapFragment implements ConnectionCallbacks,
		OnConnectionFailedListener, LocationListener, OnMapLongClickListener {
	/** Map. */
	private GoogleMap map;
	/** Google api client. */
	private GoogleApiClient apiClient;
	/** Location, passed in the fragment arguments. */
	private LatLng targetLatLng;
	/** Center camera position on the location, received from google api. */
	private boolean centerOnConnect;
	/** Last location reported. */
	private Location lastLocation;
	/** True, if the location was passed in the fragment arguments. */
	private boolean fromText;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle args = getArguments();
		if (args != null) {
			final String locationJson = args.getString(IntentConsts.extraJson);
			// Only non-blank JSON marks the fragment as showing a passed-in location;
			// fromText stays true even if parsing below fails.
			if (StringUtils.isNotBlank(locationJson)) {
				fromText = true;
				try {
					final JSONObject locationObj = new JSONObject(locationJson);
					targetLatLng = new LatLng(locationObj.getDouble("latitude"),
								locationObj.getDouble("longitude"));
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached when no arguments, blank JSON or unparsable JSON were given; in the last case
		// fromText is still true, so the raw text is sent while the camera follows the device.
		if (targetLatLng == null) {
			centerOnConnect = true;
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		map = getMap();
		map.setIndoorEnabled(true);
		map.setMyLocationEnabled(true);
		map.setOnMapLongClickListener(this);

		// The client exists from here on, so onResume, which runs after this, can connect it.
		apiClient = new GoogleApiClient.Builder(InviApplication.getInstance()).addApi(LocationServices.API)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Location updates are requested in onConnected: connect() only starts connecting.
		apiClient.connect();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		apiClient.disconnect();
	}

	@Override
	public void onMapLongClick(final LatLng latLng) {
		InviApplication.getInstance().vibrate(35);
		
		// The pressed point itself is not used: the message comes from buildMessage, and it is
		// sent with the snapshot only when the host is a MainNavigationActivity and a message can
		// be built.
		map.snapshot(new SnapshotReadyCallback() {
			@Override
			public final void onSnapshotReady(final Bitmap snapshot) {
				final FragmentActivity parent = getActivity();
				if (parent != null && parent instanceof MainNavigationActivity && buildMessage() != null) {
					final MainNavigationActivity mainActivity = ((MainNavigationActivity) parent);
					mainActivity.messageSender.send(buildMessage(), snapshot);
				}
			}
		});
	}

	/**
	 * Builds a location message or returns null. With a passed-in location the argument JSON is
	 * sent as is; otherwise the last reported fix becomes JSON such as
	 * {"latitude":52.5,"longitude":13.4,"accuracy":12.0}, and with no fix yet the result is null.
	 */
	public final MessageDescriptor buildMessage() {
		MessageDescriptor msg = null;
		
		if (fromText) {
			msg = MessageFactory.newTextMessage(null,
						getArguments().getString(IntentConsts.extraJson), null);
	    } else {
	    	if (lastLocation != null) {
	    		final JSONObject json = new JSONObject();
	    		try {
					json.put("latitude", lastLocation.getLatitude());
					json.put("longitude", lastLocation.getLongitude());
					// Nested so that a failure to add accuracy still keeps latitude and longitude
					// in the message.
					try {
						json.put("accuracy", lastLocation.getAccuracy());
					} catch (final JSONException e) {
						e.printStackTrace();
					}
				} catch (final JSONException e) {
					e.printStackTrace();
				}
                msg = MessageFactory.newTextMessage(null, json.toString(), null);
	    	}
		}
		
	    if (msg != null) {
            msg.setMimeType(ContentType.LOCATION);
            // Each call stamps the current time in milliseconds as the message's local transient
            // id.
            msg.setLocalTransientId(System.currentTimeMillis());
		}

        return msg;
	}

	@Override
	public void onConnected(final Bundle args) {
		// Updates are requested on every connect and arrive in onLocationChanged, which only
		// stores them.
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
					LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
					this);
		LatLng centerLatLng = null;
		if (targetLatLng != null) {
			centerLatLng = targetLatLng;
			
			map.addMarker(new MarkerOptions()
				.position(targetLatLng)
				.title(getString(R.string.location_marker_title)));
		} else if (centerOnConnect && lastLocation != null) {
			// If no fix has arrived yet, nothing is centered and centerOnConnect stays true, so a
			// later connect after a pause and resume can still center.
			centerLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
		}
		
		if (centerLatLng != null) {
			map.animateCamera(CameraUpdateFactory
					.newLatLngZoom(centerLatLng, 16));

			// Clearing both makes the centering and the marker happen once: later reconnects leave
			// the camera where the user moved it.
			targetLatLng = null;
			centerOnConnect = false;
		}
	}

	@Override
	public void onConnectionSuspended(final int cause) {
	}

	@Override
	public void onConnectionFailed(final ConnectionResult result) {
	}

	@Override
	public void onLocationChanged(final Location location) {
		lastLocation = location;
	}
}
