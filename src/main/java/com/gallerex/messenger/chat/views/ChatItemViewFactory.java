/*
 * Contract for building chat list rows: an implementation says how many row types it uses, maps an
 * item to one of them, and creates a holder for that item.
 */
package com.gallerex.messenger.chat.views;

import android.content.Context;

import com.gallerex.messenger.chat.model.AbsChatItemModel;
import com.gallerex.messenger.view.widgets.catalog.CatalogItem;
import com.gallerex.messenger.view.widgets.catalog.CatalogViewHolder;

public interface ChatItemViewFactory <T extends CatalogItem> {

    public int getViewTypeCount ();

    /**
     * The implementations here return numbers from 0 to getViewTypeCount() minus one.
     */
    public int getViewType(AbsChatItemModel item);

    public CatalogViewHolder<? extends AbsChatItemModel> createView(Context context, AbsChatItemModel item);
}
