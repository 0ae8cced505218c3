/*
 * Writes and reads bitmaps, builds cache names, and creates timestamped files in the public
 * pictures, music and movies folders. saveMedia is the main path: it creates a file through
 * createImageFile, copies the bytes in, optionally rewrites a camera image upright and cropped,
 * then asks the media scanner to index the file. createFile reuses that path with no content.
 */
package com.gallerex.messenger.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.model.Const;
import com.gallerex.messenger.utils.io.IoUtils;
import com.gallerex.messenger.utils.media.ContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility methods for working with files.
 */
public final class FileUtils {

    private static final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    /**
     * The milliseconds field keeps names made within the same second apart, and createTempFile
     * adds its own random digits as well.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);

    public static boolean saveBitmap(final File file, final Bitmap bitmap, final boolean reduceQuality) {
        if (bitmap == null) {
            Logger.warn("FileUtils", "Received null bitmap. Nothing to save");
            return false;
        }
        final int cacheQuality = 76;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // ARGB_8888 bitmaps go to PNG, whose encoder ignores the quality argument, so alpha is
            // kept; other configs go to JPEG at 76, or 66 when reduceQuality is set.
            if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                bitmap.compress(Bitmap.CompressFormat.PNG, cacheQuality, fos);
            } else {
                final Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                final int quality = reduceQuality ? (cacheQuality - 10) : cacheQuality;
                bitmap.compress(format, quality, fos);
            }
            return true;
        } catch (Throwable e) {
            Logger.error("FileUtils", e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    public static Bitmap loadBitmap(final File file, final boolean resize) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            // A missing path or a directory returns null without opening anything.
            if (file.exists() && file.isFile()) {
                BitmapFactory.Options options = null;
                if (resize) {
                    // resize only selects which shared option set from Const.UI is used; no target
                    // size is passed.
                    options = Const.UI.rgb565Options;
                } else {
                    options = Const.UI.argb8888Options;
                }
                fis = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(fis, null, options);
            }
        } catch (OutOfMemoryError e) {
            Logger.error("FileUtils", e.getMessage());
            System.gc();
            System.gc();
        } catch (Throwable e) {
            Logger.error("FileUtils", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public static String makeCacheName(final String name) {
        final String namePart;
        final int maxLength = 40;
        final int nameLength = name.length();
        final int length = Math.min(nameLength, maxLength);
        // Keeps at most the first 40 chars, strips non-word chars from them, and prefixes the full
        // name's hash so names that clean to the same text stay distinct; for example "a b/c.jpg"
        // gives its hash, then "_abcjpg". The hash may be negative, which adds a leading minus
        // sign.
        namePart = name.substring(0, length).replaceAll("\\W", "");
        return name.hashCode() + "_" + namePart;
    }

    public static File saveMedia(final byte[] content, ContentType type, final boolean isFromCamera) throws IOException {
        final File file = createImageFile(type);
        // Null content leaves the new file empty, which createFile relies on.
        if (content != null) {
            IoUtils.copy(new ByteArrayInputStream(content), new FileOutputStream(file));
        }

        // Unmess image
        if (isFromCamera) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            Matrix matrix = new Matrix();

            int width, height, degree;

            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            // For 90 and 270 degrees, the rotated width is the original height; in every case the
            // height is half that width. For example, a 3000x4000 image tagged 90 becomes 4000
            // wide and 3000 tall, with width 4000 and height 2000.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    width = bitmap.getHeight();
                    height = width / 2;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    width = bitmap.getWidth();
                    height = width / 2;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    width = bitmap.getHeight();
                    height = width / 2;
                    break;
                default:
                    degree = 0;
                    width = bitmap.getWidth();
                    height = width / 2;
            }

            matrix.preRotate(degree);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Crops a full-width band of that height, centred vertically: in the example, y starts
            // at (3000 - 2000) / 2 = 500 and covers rows 500 to 2499.
            Bitmap alignedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, (rotatedBitmap.getHeight() - height) / 2, width, height);

            // Orientation 1 is the EXIF value for an image shown as stored.
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
            exifInterface.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
            exifInterface.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
            exifInterface.saveAttributes();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();


            // Opening the stream truncates the file before the re-encoded bytes are written.
            FileOutputStream fos = new FileOutputStream(file);
            // PNG and JPEG are re-encoded at quality 76. Other types, which cannot be encoded,
            // such as GIF or BMP, are written as PNG.
            if (type == ContentType.IMAGE_PNG) {
                alignedBitmap.compress(Bitmap.CompressFormat.PNG, 76, byteArrayOutputStream);
                fos.write(byteArrayOutputStream.toByteArray());
            } else if (type == ContentType.IMAGE_JPEG || type == ContentType.IMAGE_JPG) {
                alignedBitmap.compress(Bitmap.CompressFormat.JPEG, 76, byteArrayOutputStream);
                fos.write(byteArrayOutputStream.toByteArray());
            } else {
                alignedBitmap.compress(Bitmap.CompressFormat.PNG, 76, byteArrayOutputStream);
                fos.write(byteArrayOutputStream.toByteArray());
            }
            fos.close();
        }

        // The scan broadcast is sent for every file, including createFile's empty ones.
        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(file));
        InviApplication.getContext().sendBroadcast(intent);

        return file;
    }

    public static File createImageFile(ContentType type) throws IOException {
        // Each create*File method makes its folder if it is missing. A failed mkdirs is only
        // logged, and File.createTempFile then throws IOException for the missing directory.
        File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/invi");
        if (!imageFile.exists()) {
            Logger.debug("FileUtils", imageFile.getAbsolutePath() + " doesn't exist. Let's create it.");
            boolean directoryCreated = imageFile.mkdirs();
            Logger.debug("FileUtils", "Folder created=" + directoryCreated);
        }
        return createTempFile(("image"), imageFile, type);
    }

    public static File createAudioFile(ContentType type) throws IOException {
        File musicFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/invi_audio");

        if (!musicFile.exists()) {
            Logger.debug("FileUtils", musicFile.getAbsolutePath() + " doesn't exist. Let's create it.");
            boolean directoryCreated = musicFile.mkdirs();
            Logger.debug("FileUtils", "Folder created=" + directoryCreated);
        }

        return createTempFile(("audio"), musicFile, type);
    }

    public static File createVideoFile(ContentType type) throws IOException {
        File videoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/invi_video");

        if (!videoFile.exists()) {
            Logger.debug("FileUtils", videoFile.getAbsolutePath() + " doesn't exist. Let's create it.");
            boolean directoryCreated = videoFile.mkdirs();
            Logger.debug("FileUtils", "Folder created=" + directoryCreated);
        }

        return createTempFile(("video"), videoFile, type);
    }


    private static File createTempFile(final @Nullable String prefix, File directory, ContentType type) throws IOException {
        // Names take the form prefix_timestamp, followed by random digits from File.createTempFile
        // and an extension chosen by type; a null prefix appears as the text null.
        final String fileNamePrefix = prefix + "_" + timestampFormat.format(new Date());
        String fileExt = null;
        // A null type throws NullPointerException at the switch; a type with no case leaves
        // fileExt null, so the suffix becomes ".null".
        switch (type) {
            case TEXT_PLAIN:
                fileExt = "txt";
                break;
            case TEXT_XVCARD:
                fileExt = "txt";
                break;
            case IMAGE_JPEG:
                fileExt = "jpeg";
                break;
            case IMAGE_JPG:
                fileExt = "jpg";
                break;
            case IMAGE_GIF:
                fileExt = "gif";
                break;
            case IMAGE_BMP:
                fileExt = "bmp";
                break;
            case IMAGE_PNG:
                fileExt = "png";
                break;
            case AUDIO_MPEG:
                fileExt = "mpeg";
                break;
            case AUDIO_MP3:
                fileExt = "mp3";
                break;
            case AUDIO_AAC:
                fileExt = "aac";
                break;
            case AUDIO_3GPP:
                fileExt = "3gpp";
                break;
            case VIDEO_MP4:
                fileExt = "mp4";
                break;
            case VIDEO_3GPP:
                fileExt = "3gp";
                break;
        }

        return File.createTempFile(fileNamePrefix, "." + fileExt, directory);
    }

    /**
     * Returns a new, empty image file with a type-based extension, skips the camera step and still
     * sends the scan broadcast.
     */
    public static File createFile(ContentType type) throws IOException {
        return saveMedia(null, type, false);
    }

    public static void copyToFile(final InputStream inputStream, final File file) throws IOException {
        FileOutputStream fileOutput = null;
        try {
            final byte[] buff = new byte[2048];
            fileOutput = new FileOutputStream(file);
            int bytesRead;
            // read returns -1 at end of stream. Any exception while copying is logged and not
            // rethrown, leaving a partial file. An error from close does propagate, and the input
            // stream stays open for the caller.
            while ((bytesRead = inputStream.read(buff)) >= 0) {
                fileOutput.write(buff, 0, bytesRead);
            }
        } catch (Exception e) {
            Logger.error("Exception", e);
        } finally {
            if (null != fileOutput) {
                fileOutput.close();
            }
        }
    }

}
