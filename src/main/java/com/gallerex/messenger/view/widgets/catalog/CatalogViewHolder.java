package com.gallerex.messenger.view.widgets.catalog;

import com.gallerex.messenger.model.descriptors.UserDescriptor;

/**
 * A row view that shows one catalog item. Implementations are Views: the adapter returns the holder
 * itself as the row.
 */
public interface CatalogViewHolder<T extends CatalogItem> {

    void bind(T item, int position, UserDescriptor user);
}
