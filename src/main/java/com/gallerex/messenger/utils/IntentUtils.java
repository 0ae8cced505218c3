/*
 * Builds intents for the camera, the image picker and the main navigation screen, restarts an
 * activity, and turns intents and bundles into readable text for logs. Each navigation intent
 * carries a fresh action made from the current time and one extra naming what to open.
 */
package com.gallerex.messenger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import java.io.File;

import org.parceler.Parcels;

public final class IntentUtils {
    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
    /**
     * Every camera intent points at this same file, so a new capture replaces the previous one.
     */
    public static final String coverPhotoPath = Environment.getExternalStorageDirectory().getPath() + "/cover_photo_candidate_image.jpg";

    public static Intent createCameraIntent() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create the File where the photo should go
        File photoFile = new File(coverPhotoPath);

        // The camera app writes the full-size image to this Uri rather than returning a thumbnail.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        return takePictureIntent;
    }

    public static Intent createPickImageIntent() {
        Intent pickImage = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickImage.setType("image/*");
        return Intent.createChooser(pickImage, "Complete action with: ");
    }

    /**
     * Reuses the activity's launching intent; finishing and then starting it relaunches the
     * activity with the hold and fade-out transition.
     */
    public static void restartActivity(final Activity activity) {
        final Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.hold, R.anim.fade_out_fast);
    }

    public static Intent createThreadIntent(Context context, ThreadDescriptor threadDescriptor) {
        Intent intent = new Intent(context, MainNavigationActivity.class);

        // A unique action makes each intent unequal under Intent.filterEquals, so PendingIntents
        // built from them are not merged with earlier ones. NEW_TASK allows starting from a
        // non-activity context, and CLEAR_TOP removes activities above an existing
        // MainNavigationActivity.
        intent.setAction(Long.toString(System.currentTimeMillis()))
                .putExtra("thread", Parcels.wrap(threadDescriptor))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    public static Intent createUserIntent(Context context, UserDescriptor userDescriptor){
        Intent intent = new Intent(context, MainNavigationActivity.class);
        // UserDescriptor is passed as its own Parcelable, while the thread descriptor is wrapped
        // by Parceler.
        Parcelable parcelable = userDescriptor;
        intent.setAction(Long.toString(System.currentTimeMillis()))
                .putExtra("user", parcelable)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }


    public static Intent createEmptyIntent(Context context) {
        return new Intent(context, MainNavigationActivity.class)
                .setAction(Long.toString(System.currentTimeMillis()))
                .putExtra("empty", Integer.valueOf(0))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static Intent createNotificationDismissedIntent() {
        return new Intent(IntentConsts.notificationDismissedAction);
    }

    @SuppressWarnings("unused")
    public static boolean canResolve(final Intent intent) {
        // With flags 0, resolveActivity returns null when no activity handles the intent.
        return (InviApplication.getContext().getPackageManager().resolveActivity(intent, 0) != null);
    }

    public static String describeIntent(final Intent intent) {
        return intent.toString() + describeBundle(intent.getExtras());
    }

    public static String describeBundle(final Bundle bundle) {
        final StringBuilder sb = new StringBuilder();
        if (null != bundle) {
            for (final String key : bundle.keySet()) {
                // Each extra goes on its own line as "* key: value"; a null bundle yields an empty
                // string.
                sb.append("\n\r* ").append(key).append(": ").append(describeValue(key, bundle.get(key)));
            }
        }
        return sb.toString();
    }

    private static String describeValue(final String key, final Object object) {
        String description;
        if (null == object) {
            description = "null";
        } else if (object instanceof byte[]) {
            final byte[] bytes = (byte[]) object;
            // Under the keys pdu and pdus, bytes print as uppercase hex, high nibble first, so
            // 0x1F becomes "1F"; other byte arrays are decoded as text in the default charset.
            // Object arrays recurse with the same key, so a pdus array of byte arrays prints each
            // element as hex inside brackets.
            if (key.equals("pdu") || key.equals("pdus")) {
                final char[] hexBytes = new char[bytes.length * 2];
                for (int i = 0; i < bytes.length; i++) {
                    final int v = bytes[i] & 0xFF;
                    hexBytes[i * 2] = hexDigits[v >>> 4];
                    hexBytes[i * 2 + 1] = hexDigits[v & 0x0F];
                }
                description = new String(hexBytes);
            } else {
                description = new String(bytes);
            }
        } else if (object instanceof Object[]) {
            final Object[] objects = (Object[]) object;
            final StringBuilder builder = new StringBuilder("[ ");
            for (Object element : objects) {
                builder.append(describeValue(key, element)).append(" ");
            }
            description = builder.append("]").toString();
        } else {
            description = object.toString();
        }
        return description;
    }
}
