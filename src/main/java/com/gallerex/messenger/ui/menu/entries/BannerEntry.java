package com.gallerex.messenger.ui.menu.entries;

/**
 * The side menu banner asking to make the app the default SMS app.
 */
public final class BannerEntry extends MenuEntry {
    public final int textRes;

    public BannerEntry(final int textRes) {
        super(1);
        this.textRes = textRes;
    }
}
