/*
 * Lazily created single instance that delegates all preview work to the inherited, final web-page
 * generation.
 */
package com.gallerex.messenger.chat.model.previews.logic;

public class WSJPreviewLogic extends WebPagePreviewLogic {

    private static WSJPreviewLogic instance = null;


    public static WSJPreviewLogic getWSJInstance() {
        if (instance == null) {
            instance = new WSJPreviewLogic();
        }
        return instance;
    }

}
