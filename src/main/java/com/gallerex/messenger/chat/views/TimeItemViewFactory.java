/*
 * Creates date separator rows with a single view type, 0, whatever item is passed in.
 */
package com.gallerex.messenger.chat.views;

import android.content.Context;

import com.gallerex.messenger.chat.model.AbsChatItemModel;
import com.gallerex.messenger.model.descriptors.TimeDescriptor;
import com.gallerex.messenger.view.widgets.catalog.CatalogViewHolder;

import java.text.SimpleDateFormat;

public final class TimeItemViewFactory implements ChatItemViewFactory<TimeDescriptor> {

    /**
     * Shared with TimeItemView.bind. The pattern gives the full month name and a two-digit day in
     * the default locale, so the fifth of March becomes "March 05" in English.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd");

    @Override
    public CatalogViewHolder<TimeDescriptor> createView(Context context, AbsChatItemModel item) {
        return new TimeItemView(context);
    }

    @Override
    public int getViewType(AbsChatItemModel item) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
