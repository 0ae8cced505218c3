/*
 * Callback pair for a WebView's page load completion and load progress.
 */
package com.gallerex.messenger.chat;

import android.webkit.WebView;

public interface WebViewCallback {

    void onPageLoad(WebView view, String url);

    void onPageLoadProgress(WebView view, String url, int progress);
}
