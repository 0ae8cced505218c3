/*
 * WebView that passes each scroll change on to at most one listener, and lets a flag decide its
 * horizontal scroll check.
 */
package com.gallerex.messenger.chat.views.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ScrollableWebView extends WebView {
    
    private OnWebViewScrollChangedListener listener;
    private boolean alwaysScroll;

    public ScrollableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableWebView(Context context) {
        super(context);
    }

    public void setOnWebViewScrollChangedListener(OnWebViewScrollChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The WebView handles the change first; with no listener set, nothing else happens.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }
    
    /**
     * Ignores direction and content size: false by default, and true for both directions once
     * setAlwaysScroll(true) has been called.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return alwaysScroll;
    }
    
    public void setAlwaysScroll(boolean alwaysScroll) {
        this.alwaysScroll = alwaysScroll;
    }

}
