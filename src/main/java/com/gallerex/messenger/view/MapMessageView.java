package com.gallerex.messenger.view;

import android.os.Bundle;

import com.gallerex.messenger.maps.LocationMapFragment;
import com.gallerex.messenger.model.IntentConsts;

/**
 * Map page for a received location message: the map marks and centres on the location in the
 * message text, {"latitude":..,"longitude":..}.
 */
public class MapMessageView extends MapMediaView {

    private final String locationJson;

    public MapMessageView(String locationJson) {
        this.locationJson = locationJson;
    }

    @Override
    protected final LocationMapFragment createFragment() {
        final LocationMapFragment fragment = new LocationMapFragment();
        final Bundle args = new Bundle();
        args.putString(IntentConsts.extraJson, locationJson);
        fragment.setArguments(args);
        return fragment;
    }
}
