package com.gallerex.messenger.chat;

import android.webkit.WebView;

/**
 * Receives page-load completion and load progress for a WebView.
 */
public interface WebViewCallback {

    void onPageLoad(WebView v, String m);

    void onPageLoadProgress(WebView v, String m, int progress);
}
