package com.gallerex.messenger.chat.views.camera;

import android.support.v4.app.Fragment;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.views.base.BaseMediaView;

/**
 * The camera page of the media panel (type 5): photos and videos taken there come back as preview
 * pages.
 */
public final class CameraMediaView extends BaseMediaView {

    private CameraViewFragment fragment;

    @Override
    public Fragment getFragment() {
        if (fragment == null) {
            fragment = new CameraViewFragment();
        }
        return fragment;
    }

    @Override
    public int getMediaType() {
        return 5;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public String getTitle() {
        return InviApplication.getInstance().getString(R.string.media_camera);
    }

    @Override
    public String getEventName() {
        return "MediaCameraTapped";
    }
}
