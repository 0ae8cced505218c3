/*
 * Lazily created single instance whose preview work is entirely the inherited web-page generation,
 * as generate is final there.
 */
package com.gallerex.messenger.chat.model.previews.logic;

public class FacebookPreviewLogic extends WebPagePreviewLogic {

    private static FacebookPreviewLogic instance = null;

    public static FacebookPreviewLogic getFacebookInstance() {
        if (instance == null) {
            instance = new FacebookPreviewLogic();
        }
        return instance;
    }

}
