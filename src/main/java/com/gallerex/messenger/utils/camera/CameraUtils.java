package com.gallerex.messenger.utils.camera;

import android.hardware.Camera;

import com.gallerex.messenger.utils.Logger;

import java.util.List;

/**
 * Opening, setting up and freeing the device camera. A camera that cannot be had is null, and every
 * call here accepts null.
 */
public final class CameraUtils {

    private static final String TAG = "CameraUtils";

    private CameraUtils() {
    }

    /**
     * Opens the camera with the given id, or returns null when it is missing or in use.
     */
    public static Camera openCamera(int cameraId) {
        try {
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    /**
     * Sets the focus mode when the camera supports it.
     */
    public static void setFocusMode(Camera camera, String focusMode) {
        if (camera == null) {
            return;
        }
        try {
            final Camera.Parameters parameters = camera.getParameters();
            final List<String> modes = parameters.getSupportedFocusModes();
            if (modes != null && modes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Stops the preview and frees the camera for other users.
     */
    public static void releaseCamera(Camera camera) {
        if (camera == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            Logger.error(TAG, e);
        }
        camera.release();
    }
}
