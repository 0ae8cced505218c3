/*
 * Web media view for a URL the caller must supply. It fixes the media type and event name, and
 * keeps the inherited view type and isWebUrl results.
 */
package com.gallerex.messenger.chat.views.web;

import com.gallerex.messenger.chat.ChatInputState;

public class WebMessageMediaView extends WebMediaView {
    
    public WebMessageMediaView(String initialUrl) {
        super(initialUrl, false);
    }

    @Override
    public final int getMediaType() {
        return 2;
    }
    
    @Override
    public final String getEventName() {
        return "72_MediaWebTapped";
    }
    
    @Override
    public final void onHostResumed(ChatInputState input) {
        super.onHostResumed(input);
    }

}
