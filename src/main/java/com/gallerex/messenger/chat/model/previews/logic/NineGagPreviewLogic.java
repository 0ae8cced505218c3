/*
 * Single-instance web-page preview generator; the private constructor leaves getNineGagInstance as
 * the only way to obtain it.
 */
package com.gallerex.messenger.chat.model.previews.logic;

public class NineGagPreviewLogic extends WebPagePreviewLogic {

    private static NineGagPreviewLogic instance = null;

    private NineGagPreviewLogic() {
    }

    public static NineGagPreviewLogic getNineGagInstance() {
        if (instance == null) {
            instance = new NineGagPreviewLogic();
        }
        return instance;
    }
}
