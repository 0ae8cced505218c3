package com.gallerex.messenger.chat.model.previews.logic;

import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor.PreviewType;

import java.io.UnsupportedEncodingException;

public class PreviewLogic {

    /**
     * Runs synchronously on the caller's thread; web-page types block on an HTTP request and an
     * image download.
     */
    public static void apply(PreviewDescriptor pd) throws UnsupportedEncodingException {
        AbstractPreviewLogic pl;
        PreviewType pt = pd.getType();
        // A null type throws NullPointerException here, before any logic runs.
        switch (pt) {
            case WEB_PAGE:
                pl = WebPagePreviewLogic.getInstance();
                break;
            case FACEBOOK:
                pl = FacebookPreviewLogic.getFacebookInstance();
                break;
            case TWITTER:
                pl = TwitterPreviewLogic.getTwitterInstance();
                break;
            case TUMBLR:
                pl = TumblrPreviewLogic.getTumblrInstance();
                break;
            case BUZZFEED:
                pl = BuzzfeedPreviewLogic.getBuzzfeedInstance();
                break;
            case NINEGAG:
                pl = NineGagPreviewLogic.getNineGagInstance();
                break;
            case REDDIT:
                pl = RedditPreviewLogic.getRedditInstance();
                break;
            case NYTIMES:
                pl = NYTimesPreviewLogic.getNYTimesInstance();
                break;
            case WSJ:
                pl = WSJPreviewLogic.getWSJInstance();
                break;
            case YOUTUBE_VIDEO:
                pl = YouTubePreviewLogic.getInstance();
                break;
            case MAP:
                pl = LocationSharingPreviewLogic.getInstance();
                break;
            case GAME_2048:
                pl = Game2048PreviewLogic.getInstance();
                break;
            // A type with no case here throws rather than silently leaving the descriptor
            // ungenerated.
            default:
                throw new IllegalArgumentException();
        }
        // Each logic is a shared singleton, so generate must not keep per-descriptor state.
        pl.generate(pd);
    }
}
