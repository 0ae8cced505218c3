package com.gallerex.messenger.ui.menu.entries;

/**
 * One row of the side menu. viewType 0 is a menu item, 1 the default SMS app banner.
 */
public abstract class MenuEntry {
    public final int viewType;

    protected MenuEntry(final int viewType) {
        this.viewType = viewType;
    }
}
