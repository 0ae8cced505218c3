package com.gallerex.messenger.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.base.BaseActivity;
import com.gallerex.messenger.model.Const;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.IntentUtils;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.view.CoverPhotoTouchListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.parceler.Parcels;

import org.apache.commons.lang3.StringUtils;

/**
 * Picks a cover photo: a picture from the gallery, a new camera photo, or one of the covers
 * bundled under assets/covers. The result (RESULT_OK) carries IntentConsts.extraNewImageFile: a
 * file path, a "file://" path, or an "/android_asset/covers/..." path.
 */
public class SetCoverPhotoActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private static final String TAG = SetCoverPhotoActivity.class.getSimpleName();
    private static final String COVERS_DIR = "covers";

    private String[] covers = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_cover_photo);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The current cover of the passed thread, if any, is shown above the choices.
        ImageView preview = (ImageView) findViewById(R.id.cover_photo_preview);
        ThreadDescriptor thread = null;
        if (getIntent().getExtras() != null && getIntent().getExtras().getParcelable(".EXTRA_THREAD") != null)
        {
            thread = Parcels.unwrap(getIntent().getExtras().getParcelable(".EXTRA_THREAD"));
        }
        if (thread != null && StringUtils.isNotBlank(thread.getCoverPhotoUri()))
        {
            Picasso.with(this).load(thread.getCoverPhotoUri()).fit().centerCrop().into(preview, null);
        }
        else
        {
            preview.setVisibility(View.GONE);
        }

        findViewById(R.id.btn_gallery).setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);

        try
        {
            covers = getAssets().list(COVERS_DIR);
        }
        catch (IOException e)
        {
            Logger.error(TAG, e);
        }
        GridView grid = (GridView) findViewById(R.id.covers_grid);
        grid.setAdapter(new ArrayAdapter<String>(this, 0, covers)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                ImageView image = (ImageView) convertView;
                if (image == null)
                {
                    image = new ImageView(getContext());
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(R.dimen.cover_grid_item_height)));
                    image.setOnTouchListener(new CoverPhotoTouchListener(image));
                }
                Picasso.with(getContext()).load("file:///android_asset/" + COVERS_DIR + "/" + getItem(position)).fit().centerCrop().into(image, null);
                return image;
            }
        });
        grid.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_gallery:
            startActivityForResult(IntentUtils.createPickImageIntent(), 1);
            break;
        case R.id.btn_camera:
            startActivityForResult(IntentUtils.createCameraIntent(), 2);
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        finishWithImage("/android_asset/" + COVERS_DIR + "/" + covers[position]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
        {
            return;
        }
        if (requestCode == 1 && data != null && data.getData() != null)
        {
            // A picked picture may be a content:// uri, so it is copied into a file of our own.
            Uri uri = data.getData();
            InputStream in = null;
            try
            {
                in = getContentResolver().openInputStream(uri);
                File file = new File(Const.Folders.uncroppedPath, "cover_" + System.currentTimeMillis() + ".jpg");
                FileUtils.copyToFile(in, file);
                finishWithImage(file.getAbsolutePath());
            }
            catch (IOException e)
            {
                Logger.error(TAG, e);
            }
            finally
            {
                if (in != null)
                {
                    try { in.close(); } catch (IOException ignored) { }
                }
            }
        }
        else if (requestCode == 2)
        {
            finishWithImage("file://" + IntentUtils.coverPhotoPath);
        }
    }

    private void finishWithImage(String path)
    {
        Intent result = new Intent();
        result.putExtra(IntentConsts.extraNewImageFile, path);
        setResult(RESULT_OK, result);
        finish();
    }
}
