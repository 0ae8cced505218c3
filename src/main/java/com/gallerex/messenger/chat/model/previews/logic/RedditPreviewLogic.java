/*
 * Single-instance web-page preview generator; its private constructor means getRedditInstance is
 * the only way to get one.
 */
package com.gallerex.messenger.chat.model.previews.logic;

public class RedditPreviewLogic extends WebPagePreviewLogic {

    private static RedditPreviewLogic instance = null;

    private RedditPreviewLogic() {
    }

    public static RedditPreviewLogic getRedditInstance() {
        if (instance == null) {
            instance = new RedditPreviewLogic();
        }
        return instance;
    }
}
