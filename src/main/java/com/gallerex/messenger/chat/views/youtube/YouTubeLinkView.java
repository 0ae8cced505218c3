package com.gallerex.messenger.chat.views.youtube;

/**
 * Plays the YouTube video of a message text. The text of a YouTube message is the video id; a
 * text that is an http(s) link opens that link instead.
 */
public class YouTubeLinkView extends YouTubeVideoView {

    public YouTubeLinkView(String text) {
        super(text);
        if (text != null && (text.startsWith("http://") || text.startsWith("https://"))) {
            url = text;
        }
    }

    @Override
    public final int getMediaType() {
        return 9;
    }
}
