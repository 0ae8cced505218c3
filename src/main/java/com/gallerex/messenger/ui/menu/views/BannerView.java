package com.gallerex.messenger.ui.menu.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.ui.menu.entries.BannerEntry;

/**
 * Side menu banner row showing the text of a BannerEntry.
 */
public final class BannerView extends FrameLayout {
    private final TextView text;

    public BannerView(final Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.menu_banner_view, this);
        text = (TextView) findViewById(R.id.menu_banner_text);
    }

    public final void set(final BannerEntry entry) {
        text.setText(entry.textRes);
    }
}
