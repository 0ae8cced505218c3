package com.gallerex.messenger.chat.views.base;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments shown as pages of the media panel. A page that holds the camera frees it in
 * releaseCamera, which runs when the page's view is torn down (the pager drops pages it no longer
 * keeps next to the current one).
 */
public class MediaPageFragment extends Fragment {

    /**
     * Frees the camera and whatever uses it; pages without a camera have nothing to free.
     */
    protected void releaseCamera() {
    }

    @Override
    public void onDestroyView() {
        releaseCamera();
        super.onDestroyView();
    }
}
