package com.gallerex.messenger.chat.model.previews;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.gallerex.messenger.utils.BitmapUtils;
import com.gallerex.messenger.utils.DisplayUtils;
import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.uri.cache.ImageCaches;

import java.io.File;

/**
 * Creates preview pictures using a single buffer bitmap whose width is the screen width
 * and whose aspect ratio is 16:9.
 * <p>
 * Each call to {@link PreviewMaker#createPreview(String, java.io.File)} renders into this buffer
 * and saves its content to the given file.
 */
public class PreviewMaker {

    private static final String TAG = "PreviewMaker";

    private static PreviewMaker instance = null;

    private int screenWidth;
    private int previewHeight;

    private Rect srcRect;
    private Rect dstRect;

    private Bitmap previewBitmap;
    private Canvas canvas;
    private Matrix matrix;

    private PreviewMaker() throws Exception {
        try {
            DisplayMetrics metrics = DisplayUtils.getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            // Integer division truncates, e.g. width 1080 gives 1080 * 9 / 16 = 607 rows, not
            // 607.5.
            previewHeight = screenWidth * 9 / 16;
            // The single buffer is reused by every call, so its size is fixed for the process.
            // RGB_565 keeps no alpha and uses 2 bytes per pixel.
            previewBitmap = Bitmap.createBitmap(screenWidth, previewHeight, Bitmap.Config.RGB_565);

            srcRect = new Rect();
            dstRect = new Rect(0, 0, screenWidth, previewHeight);

            canvas = new Canvas(previewBitmap);
            canvas.setBitmap(previewBitmap);

            matrix = new Matrix();
        } catch (Throwable e) {
            // Any Throwable from setup, including an OutOfMemoryError from the buffer allocation,
            // surfaces as a checked Exception.
            throw new Exception("Cannot init " + TAG);
        }
    }

    public static PreviewMaker getInstance() throws Exception {
        // If construction threw, instance stays null and the next call tries again.
        if (instance == null) {
            instance = new PreviewMaker();
        }
        return instance;
    }

    /**
     * Scales and crops to aspect ratio 16:9 the picture specified by the given URI and saves the result to the given file
     *
     * @param imageUri the URI of an loadable picture
     * @param outputFile the file to save the result
     * @return true if the output file is successfully created; otherwise, false
     * @throws IllegalArgumentException if {@code imageUri} is null or empty
     * @throws IllegalArgumentException if {@code outputFile} is null
     */
    public final synchronized boolean createPreview(final String imageUri, final File outputFile) {
        if (imageUri == null || imageUri.length() == 0) {
            throw new IllegalArgumentException("Invalid imageUri");
        }

        if (outputFile == null) {
            throw new IllegalArgumentException("null outputFile");
        }

        boolean cacheCleared = false;
        Bitmap result = null;

        float rotation = BitmapUtils.getUriRotation(Uri.parse(imageUri));
        // The matrix is shared between calls and postRotate accumulates, so it must be reset
        // first.
        matrix.reset();
        matrix.postRotate(rotation);

        final int totalAttempts = 2;
        for (int step = 0; step < totalAttempts; ++step) {
            try {
                result = BitmapUtils.loadScaledBitmap(imageUri);
                if (result != null) {
                    if (rotation != 0) {
                        result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                    }
                }
            } catch (OutOfMemoryError error) {
                Logger.w(TAG, "Failed to create preview. Attempt " + (step + 1) + "/" + totalAttempts);
                // The shared bitmap cache is cleared at most once per call, before the next
                // attempt.
                if (!cacheCleared) {
                    ImageCaches.bitmapCache.clear();
                    cacheCleared = true;
                }
            }
        }

        if (result == null) {
            Logger.e(TAG, "Failed to load image for preview");
            return false;
        }
        return renderToFile(result, outputFile);
    }

    /**
     * Scales the source to the screen width and crops rows evenly from the top and bottom to reach
     * 16:9. Example: with a 1000x1000 source and a 1080x607 buffer, ratio = 1.08 and rendered
     * height = 1080. The offset is (1080 - 607) / 2 / 1.08 = 218, so source rows 218..782 fill the
     * buffer. A source wider than 16:9 keeps its height and loses columns evenly from the left and
     * right instead.
     */
    private synchronized boolean renderToFile(final Bitmap src, final File file) {
        final int sourceWidth = src.getWidth();
        final int sourceHeight = src.getHeight();

        // ratio must be expressed in "destination / source" format
        float ratio = (float) screenWidth / sourceWidth;
        float renderedHeight = (sourceHeight * ratio);

        // if the rendered only according the width doesn't fit the required height
        // then crop the top and bottom of the source
        if (renderedHeight > previewHeight) {
            // convert offset to source's pixels
            final int offset = (int) ((renderedHeight - previewHeight) / 2 / ratio);
            srcRect.set(0, offset, sourceWidth, sourceHeight - offset);
        } else {
            // a wider source fills the height: crop its left and right, in source pixels
            final int offset = (int) ((sourceWidth - sourceWidth * renderedHeight / previewHeight) / 2);
            srcRect.set(offset, 0, sourceWidth - offset, sourceHeight);
        }

        // dstRect covers the whole buffer, so every pixel of the previous preview is overwritten.
        canvas.drawBitmap(src, srcRect, dstRect, null);
        return FileUtils.saveBitmap(file, previewBitmap, false);
    }

}
