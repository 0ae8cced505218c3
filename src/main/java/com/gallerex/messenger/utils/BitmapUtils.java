/*
 * Loads, scales, rotates and saves bitmaps. User avatars are fetched through Picasso at the
 * notification large-icon size, and if the load throws an IOException the caller gets one shared
 * default photo that is decoded on first use. URI and file loaders either decode at a reduced
 * sample size or retry with larger sample sizes after an OutOfMemoryError, then pass the result to
 * createConstrainedBitmap, which scales it to fit a target box while keeping its aspect ratio.
 * Rotation comes from the content provider's orientation column or the file's EXIF tag and is
 * applied through a Matrix. Saving writes JPEG or PNG at quality 76, and temp files receive a copy
 * of the source's EXIF orientation.
 */
package com.gallerex.messenger.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.Const;
import com.gallerex.messenger.transformations.ChatPhotoTransformation;
import com.gallerex.messenger.utils.avatar.UriHelper;
import com.gallerex.messenger.utils.io.SkipFullyInputStream;
import com.gallerex.messenger.utils.media.ContentType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtils
{
    private static final String TAG = "BitmapUtils";

    /**
     * loads a picture with default photo if there's no such picture
     */
    public static Bitmap loadUserPicture(String userId) {
        // Both sizes come from the platform's notification large-icon dimensions, and centerCrop
        // fills that box by cropping whatever overflows it.
        int widthPixels = InviApplication.getContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int heightPixels = InviApplication.getContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        String uri;
        Bitmap thumbnail;
        try {
            uri = String.format("%s%s%s", "http://pics.example/users/", userId, ".jpg");
            // Picasso's get() blocks until the image is loaded and throws IOException on failure,
            // which sends control to the default photo below. Because it blocks, this method must
            // not run on the main thread.
            thumbnail = Picasso.with(InviApplication.getContext()).load(uri).resize(widthPixels, heightPixels).centerCrop().transform(new ChatPhotoTransformation()).get();
        } catch (IOException e) {
            e.printStackTrace();
            thumbnail = getDefaultPhoto();
        }

        return thumbnail;
    }

    /**
     * Decodes an asset with the caller's options. Returns null if the asset cannot be opened or if
     * decoding throws, and the stream is closed in every case.
     */
    public static Bitmap loadAssetBitmap(String assetFile, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            inputStream = InviApplication.getContext().getAssets().open(assetFile);
            try {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (Throwable e) {
                // Catching Throwable also covers OutOfMemoryError, so an asset that is too large
                // returns null instead of ending the process.
                Logger.e(TAG, e.getMessage() + " when loading: " + assetFile);
            }
        } catch (IOException e1) {
            // a missing asset yields null
        } finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException ignored) { }
            }
        }
        return bitmap;
    }

    /**
     * Same flow as loadAssetBitmap, but decodes with BitmapFactory's default options.
     */
    public static Bitmap loadAssetBitmapDefault(String assetFile) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            inputStream = InviApplication.getContext().getAssets().open(assetFile);
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Throwable e) {
                Logger.e(TAG, e.getMessage() + " when loading: " + assetFile);
            }
        } catch (IOException e1) {
            // a missing asset yields null
        } finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException ignored) { }
            }
        }
        return bitmap;
    }

    /**
     * Returns the picture fitted within 720x720, or null if any step throws.
     */
    public static Bitmap loadScaledBitmap(String pictureUri) {
        final int target = 720;
        Bitmap bitmap = null;
        try {
            final UriHelper uriHelper = UriHelper.getInstance();
            final Uri uri = Uri.parse(pictureUri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // This bounds-only pass fills outWidth and outHeight without allocating pixels. The -1
            // preset lets the code detect that the pass never ran or failed.
            opts.inJustDecodeBounds = true;
            opts.outWidth = opts.outHeight = -1;
            // Only file and content URIs are read through the resolver; the bounds of any other
            // picture stay -1.
            if ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme())) {
                decodeUriStream(uri, opts);
            }
            final int originalWidth = opts.outWidth;
            final int originalHeight = opts.outHeight;
            // A -1 bound means the scheme was neither file nor content, or the bounds pass failed.
            // UriHelper then loads the picture, and its result is still constrained below.
            if (originalWidth == -1 || originalHeight == -1) {
                bitmap = uriHelper.loadBitmap(pictureUri);
            } else {
                opts.inJustDecodeBounds = false;
                final int xScale = originalWidth / target;
                final int yScale = originalHeight / target;
                // Taking the smaller factor keeps both sides at or above 720 when the source is
                // that large. Example: 3000x2000 gives factors 4 and 2, so the sample size is 2
                // and the decode is 1500x1000. A source under 720 on either side gives 0, which
                // BitmapFactory treats like 1.
                opts.inSampleSize = Math.min(xScale, yScale);
                bitmap = decodeUriStream(uri, opts);
            }

            // Continuing the example, 1500x1000 is scaled by 0.48 to 720x480.
            bitmap = createConstrainedBitmap(bitmap, target, target);
        } catch(Throwable e) {
            Logger.e(TAG, e);
            return null;
        }

        return bitmap;
    }

    /**
     * Decodes the resolver's stream for uri with opts, and closes it.
     */
    private static Bitmap decodeUriStream(Uri uri, BitmapFactory.Options opts) throws IOException {
        // A fresh stream is opened on every call because the bounds pass has already consumed the
        // earlier one.
        InputStream inputStream = InviApplication.getAppContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(inputStream, null, opts);
        } finally {
            inputStream.close();
        }
    }

    /**
     * With ScaleToFit.CENTER the scale is the smaller of the two target ratios, so the whole image
     * fits inside the box. Example: 1500x1000 into 720x720 uses 0.48 and gives 720x480, and a
     * 360x240 source is enlarged to the same size. If both attempts run out of memory, src is
     * returned unscaled.
     */
    public static Bitmap createConstrainedBitmap(Bitmap src, int targetWidth, int targetHeight) {
        if (src == null) {
            Logger.w(TAG, "createConstrainedBitmap called with null bitmap");
            return null;
        }

        final Matrix drawMatrix = new Matrix();
        drawMatrix.setRectToRect(
                new RectF(0, 0, src.getWidth(), src.getHeight()), new RectF(0, 0, targetWidth, targetHeight), Matrix.ScaleToFit.CENTER);
        try {
            src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), drawMatrix, true);
        } catch (OutOfMemoryError e) {
            Logger.e(TAG, "OutOfMemoryError in first attempt", e);
            // The collector is requested before the single retry so that memory freed by
            // now-unused bitmaps can be reclaimed.
            System.gc();
            System.gc();
            try {
                src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), drawMatrix, true);
            } catch (OutOfMemoryError e2) {
                Logger.e(TAG, "OutOfMemoryError in second attempt", e);
            }
        }

        return src;
    }

    public static BitmapFactory.Options createDecodeOptions(boolean hiQuality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // hiQuality selects the configuration held by Const.UI.argb8888Options; otherwise the one
        // held by rgb565Options is used.
        options.inPreferredConfig = hiQuality ? Const.UI.argb8888Options.inPreferredConfig : Const.UI.rgb565Options.inPreferredConfig;
        return options;
    }

    /**
     * Decodes uri, retrying with a larger sample size after each OutOfMemoryError. Returns null if
     * the resolver gives no stream, the stream is not an image, or every attempt runs out of
     * memory. FileNotFoundException from openInputStream reaches the caller.
     */
    public static Bitmap loadUriBitmap(Uri uri, boolean autoRotate) throws FileNotFoundException {
        Bitmap bitmap = null;
        BitmapFactory.Options options = createDecodeOptions(false);
        options.inSampleSize=1;
        ContentResolver resolver = InviApplication.getAppContentResolver();
        Matrix matrix = null;
        float rotation = 0;
        if(autoRotate) {
            matrix = new Matrix();
            // The rotation is read once before the loop, and the same matrix is reused on every
            // decode attempt.
            rotation = getUriRotation(uri);
            matrix.postRotate(rotation);
        }
        // Decodes are tried at sample sizes 1, 2 and 4. An OutOfMemoryError at 4 raises the size
        // to 8, which ends the loop and returns null.
        while(options.inSampleSize <= 4) {
            InputStream inputStream = null;
            try {
                // The stream is reopened on each attempt because a failed decode has already
                // consumed the previous one.
                inputStream = resolver.openInputStream(uri);
                if (inputStream == null) {
                    break;
                }
                final int widthPixels = 1080;
                final int heightPixels = 1080;
                bitmap = BitmapFactory.decodeStream(new SkipFullyInputStream(inputStream), null, options);
                // A stream that is not an image decodes to null, which counts as size 0.
                int bitmapSize = bitmap != null ? bitmap.getRowBytes() * bitmap.getHeight() : 0;
                // 1572864 is 1.5 × 1024 × 1024 bytes. Example: 2000 row bytes × 1000 rows =
                // 2,000,000, which is over the limit, so the bitmap is constrained within
                // 1080x1080.
                int maxSize = 1572864; // 1.5 MB max
                if(bitmapSize > maxSize) {
                    bitmap = createConstrainedBitmap(bitmap, widthPixels, heightPixels);
                    if(autoRotate) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                        // Only the rotated copy is returned, so the intermediate constrained
                        // bitmap is recycled here.
                        bitmap.recycle();
                        return rotatedBitmap;
                    } else {
                        return bitmap;
                    }
                }
                if(bitmap != null && autoRotate) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                }
                return bitmap;
            } catch (OutOfMemoryError e) {
                Logger.w(TAG, "Failed to open image with sampleSize=" + options.inSampleSize);
                // The sample size doubles after each failure, so every later decode holds about a
                // quarter as many pixels.
                options.inSampleSize *= 2;
                Logger.e(TAG, e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 for a null URI, a missing scheme, or any scheme other than content or file.
     */
    public static float getUriRotation(final Uri uri) {
        float rotation = 0;
        String scheme = uri != null ? uri.getScheme() : null;
        if (scheme != null) {
            if (scheme.equals("content")) {
                rotation = getContentRotation(uri);
            } else if (scheme.equals("file")) {
                rotation = getFileRotation(uri);
            }
        }
        return rotation;
    }

    /**
     * Reads the provider's "orientation" column from the first row. Any Throwable, including one
     * caused by a null cursor, yields 0, and the cursor is closed in finally.
     */
    private static float getContentRotation(final Uri uri) {
        final String[] BITMAP_PROJECTION = { "orientation" };
        float rotation = 0;
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = InviApplication.getAppContentResolver();
            cursor = contentResolver.query(uri, BITMAP_PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {
                rotation = cursor.getInt(0);
            }
        } catch (final Throwable keepRotationZero) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rotation;
    }

    /**
     * Only the three pure rotations produce a nonzero angle. Flips and transposes map to 0 because
     * a rotation alone cannot reproduce them, and a failure to read EXIF is logged and also
     * returns 0.
     */
    private static float getFileRotation(final Uri uri) {
        try {
            ExifInterface exif = new ExifInterface(uri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_UNDEFINED:
                return 0;

            case ExifInterface.ORIENTATION_NORMAL:
                return 0f;

            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90f;

            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180f;

            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270f;
            }
            return 0f;
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

        return 0;
    }

    /**
     * loads a picture from cache with default photo if there's no such picture
     */
    public static Bitmap loadCachedUserPicture(String normalizedPhone) {
        // The avatar URL is looked up in the local database by normalized phone number. The rest
        // of the method follows the same path as loadUserPicture.
        String thumbnailUrl = InviDatabaseHelper.getInstance().getThumbnailByNormalizedPhone(normalizedPhone);
        int widthPixels = InviApplication.getContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int heightPixels = InviApplication.getContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        Bitmap thumbnail;
        try {
            thumbnail = Picasso.with(InviApplication.getContext()).load(thumbnailUrl).resize(widthPixels, heightPixels).centerCrop().transform(new ChatPhotoTransformation()).get();
        } catch (IOException e) {
            e.printStackTrace();
            thumbnail = getDefaultPhoto();
        }

        return thumbnail;
    }


    /**
     * Holds the shared fallback avatar, which getDefaultPhoto decodes and fills in on first use.
     */
    private static Bitmap defaultPhoto;

    /**
     * Every caller receives the same Bitmap instance.
     */
    private static Bitmap getDefaultPhoto(){
        if(defaultPhoto == null){
            defaultPhoto = BitmapFactory.decodeResource(InviApplication.getContext().getResources(), R.drawable.ic_default_dark_chat_photo);
        }

        return defaultPhoto;
    }


    public static String saveBitmapAsJpeg(Bitmap bitmap, File file)
    {
        // The path is returned even when opening the file or compressing into it fails; that
        // failure is only printed.
        String photoPath = file.getAbsolutePath();

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 76, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return  photoPath;
    }

    /**
     * Decodes at full size. If the EXIF data cannot be read, the bitmap is returned unrotated.
     * Returns null if the file cannot be decoded.
     */
    public static Bitmap loadRotatedBitmap(String photoPath) {

        // The file is decoded at full size, and rotation is applied afterwards as a whole-bitmap
        // copy.
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
        if (bitmap == null) {
            return null;
        }

        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(photoPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    // Turning by -180 degrees gives the same result as turning by 180.
                    rotate = -180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Matrix matrix = new Matrix();
            // Any other orientation leaves rotate at 0, so createBitmap returns an unrotated copy.
            matrix.postRotate(rotate);
            bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns null for any content type other than PNG, JPEG or JPG.
     */
    public static Bitmap.CompressFormat toCompressFormat(ContentType contentType)
    {
        Bitmap.CompressFormat compressFormat = null;
        switch (contentType) {
            case IMAGE_PNG:
                compressFormat = Bitmap.CompressFormat.PNG;
                break;
            case IMAGE_JPEG:
            case IMAGE_JPG:
                compressFormat = Bitmap.CompressFormat.JPEG;
                break;
        }
        return compressFormat;
    }

    /**
     * Writes a copy of photoPath, fitted within 1080x1080, to a new temp file. The source EXIF
     * orientation is copied onto it as metadata; the pixels are not rotated. Returns null if the
     * temp file cannot be created, and the source file itself if it cannot be decoded.
     */
    public static File saveTempImageFile(String photoPath, Bitmap.CompressFormat fmt) {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            new Throwable();
        }

        File file = null;
        FileOutputStream out = null;
        Bitmap bitmap = null;
        Bitmap scaledBitmap = null;
        try {

            bitmap = BitmapFactory.decodeFile(photoPath);
            final int widthPixels = 1080;
            final int heightPixels = 1080;
            scaledBitmap = createConstrainedBitmap(bitmap, widthPixels, heightPixels);

            // The file is created in the default temporary directory, and its suffix comes from
            // the extension of photoPath.
            file = File.createTempFile("temp_image_file", MimeTypeMap.getFileExtensionFromUrl(photoPath));

            out = new FileOutputStream(file);

            // When fmt is given, the scaled bitmap is preferred, the full-size one is used next,
            // and if neither decoded the source file is returned.
            if (fmt != null) {
                if (scaledBitmap != null) {
                    scaledBitmap.compress(fmt, 76, out);
                } else if (bitmap != null) {
                    bitmap.compress(fmt, 76, out);
                } else {
                    return new File(photoPath.replace("file://", ""));
                }
            } else {
                ContentType contentType = ContentType.fromPath(photoPath);
                if (scaledBitmap == null) {
                    return new File(photoPath.replace("file://", ""));
                } else if (contentType == ContentType.IMAGE_PNG) {
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 76 /* ignored for PNG */, out);
                } else if (contentType == ContentType.IMAGE_JPEG || contentType == ContentType.IMAGE_JPG) {
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 76, out);
                } else {
                    // A type that cannot be encoded, such as GIF or BMP, is written as PNG.
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 76 /* ignored for PNG */, out);
                }
            }

            File photoFile = new File(photoPath);
            ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
            // A missing tag reads as 0, which is ORIENTATION_UNDEFINED, and that value is what
            // gets written to the temp file.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // An IOException raised after the temp file was created still returns that file, which may
        // then be incomplete or missing its orientation tag.
        return file;

    }

    /**
     * When EXIF reports a 90 or 270 degree rotation, the stored width and height are swapped on
     * display, so the comparison is reversed. Example: stored 4000x3000 with ROTATE_90 displays as
     * 3000x4000 and returns true. A square image returns false.
     */
    public static boolean isPortrait(File imageFile) {
        ExifInterface exif = null;
        boolean revert = false;
        try {
            exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)
            {
                revert = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // This is a bounds-only decode, so no pixel memory is allocated.
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bmOptions);

        if (revert)
        {
            return bmOptions.outWidth > bmOptions.outHeight;
        } else {
            return bmOptions.outHeight > bmOptions.outWidth;
        }
    }

}
