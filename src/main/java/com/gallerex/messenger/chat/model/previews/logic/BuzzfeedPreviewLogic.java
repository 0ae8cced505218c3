/*
 * Lazily created single instance that reuses the inherited web-page preview generation unchanged,
 * because generate is final there.
 */
package com.gallerex.messenger.chat.model.previews.logic;

public class BuzzfeedPreviewLogic extends WebPagePreviewLogic {

    private static BuzzfeedPreviewLogic instance = null;

    public static BuzzfeedPreviewLogic getBuzzfeedInstance() {
        if (instance == null) {
            instance = new BuzzfeedPreviewLogic();
        }
        return instance;
    }

}
