/*
 * Callback that receives a web view's new and previous scroll offsets.
 */
package com.gallerex.messenger.chat.views.web;

public interface OnWebViewScrollChangedListener {
    void onScrollChanged(int newX, int newY, int oldX, int oldY);
}
