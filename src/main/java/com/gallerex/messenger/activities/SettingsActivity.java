package com.gallerex.messenger.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.base.BaseActivity;
import com.gallerex.messenger.model.Const;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.view.CoverPhotoTouchListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The account's settings: its name, number and cover photo, the notification switches and when the
 * quick-reply popup shows. A cover photo picked with SetCoverPhotoActivity is kept in
 * Const.Files.coverPhotoFile and uploaded to the account.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = SettingsActivity.class.getSimpleName();

    private ImageView coverPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        coverPhoto = (ImageView) findViewById(R.id.settings_cover_photo);
        coverPhoto.setOnClickListener(this);
        coverPhoto.setOnTouchListener(new CoverPhotoTouchListener(coverPhoto));
        showCoverPhoto();

        String name = (nonNull(Settings.firstName.get()) + " " + nonNull(Settings.lastName.get())).trim();
        ((TextView) findViewById(R.id.settings_name)).setText(name);
        ((TextView) findViewById(R.id.settings_phone)).setText(nonNull(Settings.displayPhoneNumber.get()));

        bindSwitch(R.id.switch_notifications, Settings.smsNotifications);
        bindSwitch(R.id.switch_sent_sound, Settings.SENT_SOUND);
        bindSwitch(R.id.switch_vibrate, Settings.VIBRATE);

        // when the quick-reply popup shows: "1" never, "2" screen on, "3" screen off, "4" always
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Spinner popup = (Spinner) findViewById(R.id.spinner_popup);
        popup.setSelection(Integer.parseInt(preferences.getString("popupPrefList", "1")) - 1);
        popup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                preferences.edit().putString("popupPrefList", String.valueOf(position + 1)).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    private static String nonNull(String value)
    {
        return value == null ? "" : value;
    }

    private void bindSwitch(int id, final Settings.BooleanEntry entry)
    {
        CompoundButton button = (CompoundButton) findViewById(id);
        button.setChecked(entry.get());
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                entry.set(isChecked);
            }
        });
    }

    private void showCoverPhoto()
    {
        if (Const.Files.coverPhotoFile.exists())
        {
            coverPhoto.setImageBitmap(BitmapFactory.decodeFile(Const.Files.coverPhotoFile.getPath(), Const.UI.rgb565Options));
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.settings_cover_photo)
        {
            startActivityForResult(new Intent(this, SetCoverPhotoActivity.class), 3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 3 && resultCode == RESULT_OK && data != null)
        {
            String imagePath = data.getStringExtra(IntentConsts.extraNewImageFile);
            if (imagePath != null)
            {
                if (imagePath.startsWith("file://"))
                {
                    imagePath = imagePath.substring(7);
                }
                InputStream in = null;
                try
                {
                    // "/android_asset/" is 15 characters; the rest is the asset's path.
                    if (imagePath.startsWith("/android_asset/"))
                    {
                        in = getAssets().open(imagePath.substring(15), AssetManager.ACCESS_STREAMING);
                    }
                    else
                    {
                        in = new FileInputStream(imagePath);
                    }
                    FileUtils.copyToFile(in, Const.Files.coverPhotoFile);
                    showCoverPhoto();
                    InviService.startPhotoUpload(InviApplication.getContext(),
                            "https://account-api.example/v3/account/coverPhoto", "https://account-api.example",
                            Const.Files.coverPhotoFile, true, false);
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
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
