package com.gallerex.messenger.ui.menu.entries;

import com.gallerex.messenger.menu.MenuItemType;

/**
 * A side menu item: what it opens, its title and its icon.
 */
public final class MenuItemEntry extends MenuEntry {
    public final MenuItemType itemType;
    public final int titleRes;
    public final int iconRes;

    public MenuItemEntry(final MenuItemType itemType, final int titleRes, final int iconRes) {
        super(0);
        this.itemType = itemType;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }
}
