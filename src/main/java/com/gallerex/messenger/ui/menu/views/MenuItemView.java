package com.gallerex.messenger.ui.menu.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.ui.menu.entries.MenuItemEntry;

/**
 * Side menu row: icon and title of a MenuItemEntry.
 */
public final class MenuItemView extends LinearLayout {
    private final ImageView icon;
    private final TextView title;

    public MenuItemView(final Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.menu_item_view, this);
        icon = (ImageView) findViewById(R.id.menu_item_icon);
        title = (TextView) findViewById(R.id.menu_item_title);
    }

    public final void set(final MenuItemEntry entry) {
        icon.setImageResource(entry.iconRes);
        title.setText(entry.titleRes);
    }
}
