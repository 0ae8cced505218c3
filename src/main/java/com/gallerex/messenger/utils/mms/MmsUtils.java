package com.gallerex.messenger.utils.mms;

import android.content.Intent;
import android.net.Uri;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.io.IoUtils;
import com.gallerex.messenger.utils.media.ContentType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies MMS attachments out of the MMS store.
 */
public final class MmsUtils {

    private MmsUtils() {
    }

    /**
     * Copies a video part into a file: directory/fileName when both are given, otherwise a new
     * file in the app's video folder. The file gets the MMS date as its modification time and,
     * when scan is set, is announced to the media scanner. Returns the file's path, or null on
     * failure. The input stream is closed.
     */
    public static String saveVideo(InputStream input, String mimeType, String fileName, String directory,
                                   boolean scan, long date) {
        try {
            File file = fileName != null && directory != null ? new File(directory, fileName)
                    : FileUtils.createVideoFile(ContentType.fromName(mimeType));
            try {
                IoUtils.copy(input, new FileOutputStream(file));
            } finally {
                input.close();
            }
            file.setLastModified(date);
            if (scan) {
                InviApplication.getContext().sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(file)));
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.error("MmsUtils", "Unable to save the video", e);
            return null;
        }
    }
}
