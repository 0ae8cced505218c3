/*
 * Lazily created single instance whose preview output comes wholly from the inherited, final
 * web-page generate method.
 */
package com.gallerex.messenger.chat.model.previews.logic;

public class NYTimesPreviewLogic extends WebPagePreviewLogic {

    private static NYTimesPreviewLogic instance = null;

    public static NYTimesPreviewLogic getNYTimesInstance() {
        if (instance == null) {
            instance = new NYTimesPreviewLogic();
        }
        return instance;
    }

}
