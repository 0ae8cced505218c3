package com.gallerex.messenger.view;

import android.support.v4.app.Fragment;

import com.gallerex.messenger.chat.views.base.BaseMediaView;
import com.gallerex.messenger.maps.LocationMapFragment;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;

/**
 * Media panel page with a map centred on the device's location; a long press on the map sends the
 * location with a snapshot of the map.
 */
public class MapMediaView extends BaseMediaView {

    protected LocationMapFragment mapFragment;

    @Override
    public final Fragment getFragment() {
        if (mapFragment == null) {
            mapFragment = createFragment();
        }
        return mapFragment;
    }

    protected LocationMapFragment createFragment() {
        return new LocationMapFragment();
    }

    /**
     * The location message the map would send, or null while no location is known.
     */
    @Override
    public final MessageDescriptor getMessage() {
        return mapFragment == null ? null : mapFragment.buildMessage();
    }

    @Override
    public final int getMediaType() {
        return 19;
    }

    @Override
    public String getEventName() {
        return "MediaMapTapped";
    }
}
