package com.gallerex.messenger.chat.views.camera;

import android.hardware.Camera;

import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.MediaViewFactory;
import com.gallerex.messenger.chat.views.ChatPage;
import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.JSON.messages.PictureMessage;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.media.ContentType;

import java.io.File;
import java.io.IOException;

/**
 * Receives the JPEG of a photo taken in the chat camera: saves it and shows it in the media panel
 * as a preview page, from where it is sent. The camera's preview, stopped by the capture, starts
 * again.
 */
final class PictureListener implements Camera.PictureCallback {

    final CameraViewFragment fragment;

    PictureListener(CameraViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        if (camera != null) {
            try {
                camera.startPreview();
            } catch (RuntimeException e) {
                Logger.error(LogTags.TAG, e);
            }
        }
        if (data == null || fragment.getActivity() == null) {
            return;
        }
        try {
            final File file = FileUtils.saveMedia(data, ContentType.IMAGE_JPEG, true);
            final PictureMessage picture = (PictureMessage) PictureMessage.newBuilder();
            picture.setImageUri(file.getAbsolutePath());
            final ChatPage page = MediaViewFactory.createMessageView(7, picture, null, ContentType.IMAGE_JPEG);
            ((MainNavigationActivity) fragment.getActivity()).chatInput.showPage(page);
        } catch (IOException e) {
            Logger.error(LogTags.TAG, e);
        }
    }
}
