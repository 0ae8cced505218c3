/*
 * Web media view opening a URL taken from a string resource or from the caller. It reports fixed
 * media type, view type and event name values and true from isWebUrl, and keeps canTypeUrl as
 * inherited.
 */
package com.gallerex.messenger.chat.views.web;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.ChatInputState;

public class WSJMediaView extends WebMediaView {
    
    public WSJMediaView() {
        // The URL lookup goes through the application singleton, which must already exist.
        super(InviApplication.getInstance().getResources().getString(R.string.wsj_url), false);
    }
    
    public WSJMediaView(String initialUrl) {
        super(initialUrl, false);
    }

    @Override
    public final int getMediaType() {
        return 18;
    }
    
    @Override
    public final int getViewType() {
        return 10;
    }
    
    @Override
    public final String getEventName() {
        return "MediaWSJTapped";
    }
    
    @Override
    public final boolean isWebUrl() {
        return true;
    }
    
    @Override
    public final void onHostResumed(ChatInputState input) {
        super.onHostResumed(input);
    }
}
