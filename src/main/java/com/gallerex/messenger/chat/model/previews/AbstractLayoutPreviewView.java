/*
 * A LinearLayout that also serves as a catalog view holder. bind only stores the given item in
 * model for subclasses to read, and ignores the position and the user. A subclass that overrides
 * bind and still needs model set has to call super.bind.
 */
package com.gallerex.messenger.chat.model.previews;

import android.content.Context;
import android.widget.LinearLayout;

import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.view.widgets.catalog.CatalogItem;
import com.gallerex.messenger.view.widgets.catalog.CatalogViewHolder;

public abstract class AbstractLayoutPreviewView<T extends CatalogItem> extends LinearLayout implements CatalogViewHolder<T> {

    protected T model;

    public AbstractLayoutPreviewView(final Context context) {
        super(context);
    }

    @Override
    public void bind(final T item, final int layoutPosition, final UserDescriptor user) {
        this.model = item;
    }
}
