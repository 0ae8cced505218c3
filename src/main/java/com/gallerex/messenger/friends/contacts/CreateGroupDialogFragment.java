/*
 * Dialog that asks for a group name and an optional cover photo, then reports the choice to the
 * host activity. onAttach binds the host as the listener, and onCreateDialog builds the alert with
 * Done and Skip buttons. A tap on the photo area starts SetCoverPhotoActivity for a result.
 * onActivityResult turns the returned path into coverPhotoFile, first copying a bundled asset into
 * a new file when needed, and loadCoverPhoto shows it with rounded corners. Done hands this whole
 * fragment to the listener, which gives it access to the public groupNameInput and coverPhotoFile
 * fields.
 */
package com.gallerex.messenger.friends.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.SetCoverPhotoActivity;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.imaging.RoundedCornersTransformation;
import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.media.MediaType;
import com.gallerex.messenger.view.CoverPhotoTouchListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class CreateGroupDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Request code that onActivityResult checks to recognise the cover photo picker's reply.
     */
    private static final int PICK_COVER_PHOTO_REQUEST = 3;

    /**
     * Set in onAttach from the host activity and used by both dialog buttons.
     */
    CreateGroupDialogListener listener;
    /**
     * Null until a photo is picked, so the listener may receive the fragment with no cover photo.
     */
    public File coverPhotoFile;
    private ViewGroup dialogView;
    private FrameLayout coverPhotoWrapper;
    public EditText groupNameInput;
    private ImageView coverPhotoView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes the host's type a precondition, and a host that doesn't implement the
        // interface fails as soon as the fragment attaches.
        try {
            // Instantiate the CreateGroupDialogListener so we can send events to the host
            listener = (CreateGroupDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                                         + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use to set custom layout for AlertDialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        final LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent because the AlertDialog adds the view itself through setView.
        dialogView = (ViewGroup) inflater.inflate(R.layout.create_group_dialog_fragment, null);

        builder
                // Add action buttons
                .setView(dialogView)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes the fragment itself, so the listener can read the name input and
                        // the chosen photo file.
                        listener.onCreateGroup(CreateGroupDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Skip only notifies the listener and passes along no input.
                        listener.onCancelCreateGroup();
                    }
                });

        final TextView selectCoverPhotoTitle = (TextView) dialogView.findViewById(R.id.select_cover_photo_text);
        // A null typeface with BOLD applies the bold style to the default typeface.
        selectCoverPhotoTitle.setTypeface(null, Typeface.BOLD);

        coverPhotoWrapper = (FrameLayout) dialogView.findViewById(R.id.cover_photo_wrapper);
        // A tap anywhere on the wrapper runs onClick below, which opens the picker.
        coverPhotoWrapper.setOnClickListener(this);

        groupNameInput = (EditText) dialogView.findViewById(R.id.group_name);
        coverPhotoView = (ImageView) dialogView.findViewById(R.id.cover_photo);

        coverPhotoView.setOnTouchListener(new CoverPhotoTouchListener(coverPhotoView));

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Start the cover photo picker activity
        final Intent intent = new Intent(getActivity(), SetCoverPhotoActivity.class);
        // Started from the fragment, not the activity, so the result comes back to this fragment's
        // onActivityResult.
        startActivityForResult(intent, PICK_COVER_PHOTO_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_COVER_PHOTO_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK, the picker's intent carries the chosen image's location in this
                // string extra.
                String fileName = data.getStringExtra(IntentConsts.extraNewImageFile);
                if (fileName.contains("file://")) {
                    fileName = fileName.substring(7);
                }
                if (fileName.contains("android_asset")) {
                    final AssetManager assetManager = getActivity().getAssets();
                    final InputStream asset;
                    try {
                        // The first 15 characters of the path are dropped, and the rest is opened
                        // as a name inside the app's assets.
                        asset = assetManager.open(fileName.substring(15));
                        // A bundled asset has no file of its own, so it is copied into a newly
                        // created image file that Picasso can load through a file URI.
                        coverPhotoFile = FileUtils.createFile(MediaType.IMAGE);
                        FileUtils.copyToFile(asset, coverPhotoFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the open or the copy fails, the stripped path is used directly as the
                        // file to show.
                        coverPhotoFile = new File(fileName);
                    }
                } else {
                    coverPhotoFile = new File(fileName);
                }

                // Runs for each successful pick, so the preview replaces any earlier photo.
                loadCoverPhoto();
            }
        }
        // The super call runs for every request code, including ones this fragment does not
        // handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void loadCoverPhoto() {
        // coverPhotoFile must already be set, as onActivityResult does just before calling this.
        final Uri uri = Uri.fromFile(coverPhotoFile);
        // fit() sizes the decoded image to the view's bounds, and centerCrop fills those bounds.
        // The corner radius is read from a dimension resource in pixels.
        Picasso.with(getActivity()).load(uri).fit().centerCrop()
                .transform(new RoundedCornersTransformation(getResources().getDimensionPixelSize(R.dimen.group_photo_radius)))
                .into(coverPhotoView, null);
    }
}
