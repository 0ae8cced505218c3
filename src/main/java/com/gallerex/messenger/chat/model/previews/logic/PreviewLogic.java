/*
 * Dispatches a PreviewDescriptor to the generator matching its type, obtaining that generator's
 * shared instance and running its generate on the descriptor. The nine web-page-style types all
 * end in the same inherited web-page logic, while YouTube, map and 2048 have their own.
 */
package com.gallerex.messenger.chat.model.previews.logic;

import com.gallerex.messenger.model.descriptors.PreviewDescriptor;

import java.io.UnsupportedEncodingException;

public class PreviewLogic {

    public static void apply(PreviewDescriptor pd) throws UnsupportedEncodingException {
        AbstractPreviewLogic logic;
        // Each case only picks the generator; no work happens until the single generate call after
        // the switch.
        switch (pd.getType()) {
            case WEB_PAGE:
                logic = WebPagePreviewLogic.getInstance();
                break;
            case FACEBOOK:
                logic = FacebookPreviewLogic.getFacebookInstance();
                break;
            case TWITTER:
                logic = TwitterPreviewLogic.getTwitterInstance();
                break;
            case TUMBLR:
                logic = TumblrPreviewLogic.getTumblrInstance();
                break;
            case BUZZFEED:
                logic = BuzzfeedPreviewLogic.getBuzzfeedInstance();
                break;
            case NINEGAG:
                logic = NineGagPreviewLogic.getNineGagInstance();
                break;
            case REDDIT:
                logic = RedditPreviewLogic.getRedditInstance();
                break;
            case NYTIMES:
                logic = NYTimesPreviewLogic.getNYTimesInstance();
                break;
            case WSJ:
                logic = WSJPreviewLogic.getWSJInstance();
                break;
            case YOUTUBE_VIDEO:
                logic = YouTubePreviewLogic.getInstance();
                break;
            case MAP:
                logic = LocationSharingPreviewLogic.getInstance();
                break;
            case GAME_2048:
                logic = Game2048PreviewLogic.getInstance();
                break;
            // Any type without a case here, such as one added to the enum later, fails fast rather
            // than leaving the descriptor untouched.
            default:
                throw new IllegalArgumentException();
        }
        // Exceptions from the chosen generator, including UnsupportedEncodingException from URL
        // encoding, propagate to the caller.
        logic.generate(pd);
    }
}
