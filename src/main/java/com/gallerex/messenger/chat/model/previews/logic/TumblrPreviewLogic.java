/*
 * Lazily created single instance that relies entirely on the inherited, final web-page preview
 * generation.
 */
package com.gallerex.messenger.chat.model.previews.logic;

public class TumblrPreviewLogic extends WebPagePreviewLogic {

    private static TumblrPreviewLogic instance = null;

    public static TumblrPreviewLogic getTumblrInstance() {
        if (instance == null) {
            instance = new TumblrPreviewLogic();
        }
        return instance;
    }

}
