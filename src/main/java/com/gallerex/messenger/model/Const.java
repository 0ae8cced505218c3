/*
 * Gathers app-wide constants: a support user, an app version lookup, private file and folder
 * paths, shared color filters, bitmap decode options and fonts. The nested classes, and the
 * version lookup, get their values from InviApplication.getInstance(), so the application instance
 * must exist before any of them is first touched. Each getDir call creates its directory when it
 * is missing.
 */
package com.gallerex.messenger.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.net.Uri;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import java.io.File;

public class Const {

    /**
     * One shared, mutable object whose fields are filled in the static block below.
     */
    public static final UserDescriptor supportUser = new UserDescriptor();
    static {
        supportUser.firstName = "Sam from Support";
        supportUser.lastName = "";
        supportUser.username = "support@chat-service.example";
    }

    /**
     * Returns null when the package manager cannot find this package.
     */
    public static String getVersionName() {
        Context context = InviApplication.getInstance();
        String versionName = null;
        try {
        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(),
                0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }

    public static final class Files {
        /**
         * The same directory as Folders.dataPath, since both come from getDir("data").
         */
        private static final File dataDir = InviApplication.getInstance().getDir("data", Context.MODE_PRIVATE);

        public static final File coverPhotoFile = new File(dataDir, "coverphoto");
        public static final File thumbPhotoFile = new File(dataDir, "thumbphoto");
        /**
         * file: URI strings for the two files, computed once.
         */
        public static final String coverPhotoUri = Uri.fromFile(coverPhotoFile).toString();
        public static final String thumbPhotoUri = Uri.fromFile(thumbPhotoFile).toString();

    }

    public static final class Folders {
        /**
         * Each path is computed once when the class initializes, and its getDir call creates the
         * directory if needed.
         */
        public static final String tempPath = InviApplication.getInstance().getDir("temp", Context.MODE_PRIVATE).getPath();
        public static final String cachePath = InviApplication.getInstance().getDir("cache", Context.MODE_PRIVATE).getPath();
        public static final String faviconsPath = InviApplication.getInstance().getDir("favicons", Context.MODE_PRIVATE).getPath();
        public static final String dataPath = InviApplication.getInstance().getDir("data", Context.MODE_PRIVATE).getPath();
        public static final String userThumbPhotosPath= InviApplication.getInstance().getDir("user_thumb_photos", Context.MODE_PRIVATE).getPath();
        public static final String contactThumbPhotosPath= InviApplication.getInstance().getDir("contact_thumb_photos", Context.MODE_PRIVATE).getPath();
        public static final String contactCoverPhotosPath= InviApplication.getInstance().getDir("contact_cover_photos", Context.MODE_PRIVATE).getPath();
        public static final String userCoverPhotosPath= InviApplication.getInstance().getDir("user_cover_photos", Context.MODE_PRIVATE).getPath();
        public static final String uncroppedPath= InviApplication.getInstance().getDir("uncropped", Context.MODE_PRIVATE).getPath();
        public static final String previewsPath= InviApplication.getInstance().getDir("previews", Context.MODE_PRIVATE).getPath();
    }

    public enum SmsForceToolTipType {
        SMS_ONLY_TYPE_CONNECTION,
        SMS_ONLY_TYPE_MESSAGE_FAILED,
        SMS_ONLY_TYPE_NO_RESPOND
    }

    public static final class UI {
        /**
         * Reading this loads Fonts, which reads both font files from the assets.
         */
        public static final Typeface font = Fonts.lightFont;
        /**
         * SRC_ATOP lays the color only over pixels the image already covers, so the image's
         * outline is kept.
         */
        public static final ColorFilter pressedFilter = new PorterDuffColorFilter(0x7f777777, PorterDuff.Mode.SRC_ATOP);
        public static final ColorFilter grayscaleFilter;
        /**
         * Shared instances, so a change to a field by any caller affects every other user.
         */
        public static final BitmapFactory.Options rgb565Options = new BitmapFactory.Options();
        public static final BitmapFactory.Options argb8888Options = new BitmapFactory.Options();

        static {
            // Grayscale filter
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            for (int i = 15; i < 19; i++) {
                matrix.getArray()[i] = 0;
            }
            matrix.getArray()[18] = 0.28f;
            grayscaleFilter = new ColorMatrixColorFilter(matrix);

            // Bitmap options
            rgb565Options.inPreferredConfig = Bitmap.Config.RGB_565;
            argb8888Options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        public static class Fonts {
            /**
             * createFromAsset throws when an asset is missing, which makes this class's
             * initialization fail.
             */
            public static final Typeface lightFont = Typeface.createFromAsset(InviApplication.getInstance().getAssets(),
                    "fonts/HelveticaNeue_Lt.ttf");
            public static final Typeface boldFont = Typeface.createFromAsset(InviApplication.getInstance().getAssets(),
                    "fonts/HelveticaNeue_Bold.ttf");
        }
    }

    public static final class UIConst {
        /**
         * Not final, so any code can change these values at runtime.
         */
        public static int maxWidth = 720;
        public static int maxHeight = 288;
    }

}
