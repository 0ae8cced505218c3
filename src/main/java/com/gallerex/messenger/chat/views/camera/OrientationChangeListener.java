package com.gallerex.messenger.chat.views.camera;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Follows the device's rotation while the camera is shown. When it settles on another quarter
 * turn, the controls are turned to stay upright and the camera's capture rotation is updated.
 */
final class OrientationChangeListener extends OrientationEventListener {

    final CameraViewFragment fragment;

    OrientationChangeListener(CameraViewFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        final int snapped = CameraViewFragment.snapOrientation(orientation);
        // Angles between the bands come back unchanged: no decision until the device settles.
        if (snapped % 90 != 0 || snapped == fragment.displayRotation || fragment.controlsRotating) {
            return;
        }
        fragment.displayRotation = snapped;
        if (fragment.takePictureButton != null) {
            fragment.controlsRotating = true;
            fragment.rotateControls(-snapped);
        }
        fragment.setCameraRotation(snapped);
    }
}
