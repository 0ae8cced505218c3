/*
 * Lazily created single instance whose preview output is produced by the inherited, final web-page
 * generate method.
 */
package com.gallerex.messenger.chat.model.previews.logic;

public class TwitterPreviewLogic extends WebPagePreviewLogic {

    private static TwitterPreviewLogic instance = null;

    public static TwitterPreviewLogic getTwitterInstance() {
        if (instance == null) {
            instance = new TwitterPreviewLogic();
        }
        return instance;
    }

}
