package com.gallerex.messenger.view.widgets.catalog;

/**
 * An item a CatalogAdapter lists; getId is its row id.
 */
public interface CatalogItem {

    long getId();
}
