package com.gallerex.messenger.utils.camera;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.gallerex.messenger.utils.Logger;

import java.io.File;

/**
 * Registers a recorded video in the device's media store, so it shows in the gallery. The title
 * defaults to the file's name.
 */
public final class VideoSaveTask extends AsyncTask<Void, Void, Uri> {

    private final Context context;
    private final File videoFile;
    private final String mimeType;
    private final String title;

    public VideoSaveTask(Context context, File videoFile, String mimeType, String title) {
        this.context = context.getApplicationContext();
        this.videoFile = videoFile;
        this.mimeType = mimeType;
        this.title = title;
    }

    @Override
    protected Uri doInBackground(Void... params) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, title != null ? title : videoFile.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Video.Media.DATE_TAKEN, videoFile.lastModified());
        values.put(MediaStore.Video.Media.SIZE, videoFile.length());
        values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Logger.error("VideoSaveTask", e);
        }
        if (uri == null) {
            // Without a media store row the scanner indexes the file itself.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(videoFile)));
        }
        return uri;
    }
}
