package com.gallerex.messenger.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallerex.messenger.model.Const;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain (unsigned) HTTP GET downloads of public URLs: into a file, or decoded into a Bitmap.
 */
public final class HttpLoader {

    private HttpLoader() {
    }

    /**
     * Returns true when a 2xx body was written to out. On failure nothing is left at out.
     */
    public static boolean downloadToFile(String url, File out) {
        try {
            OutputStream os = new FileOutputStream(out);
            try {
                if (download(url, os))
                    return true;
            } finally {
                os.close();
            }
        } catch (IOException e) {
            Logger.error("HttpLoader", e);
        }
        out.delete();
        return false;
    }

    /**
     * With resize the image is decoded as RGB_565, as FileUtils.loadBitmap does. Returns null on
     * any failure.
     */
    public static Bitmap downloadBitmap(String url, boolean resize) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (!download(url, bytes))
                return null;
            BitmapFactory.Options options = resize ? Const.UI.rgb565Options : Const.UI.argb8888Options;
            return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size(), options);
        } catch (IOException e) {
            Logger.error("HttpLoader", e);
        } catch (OutOfMemoryError e) {
            Logger.error("HttpLoader", e.toString());
        }
        return null;
    }

    private static boolean download(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                return false;
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                in.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
