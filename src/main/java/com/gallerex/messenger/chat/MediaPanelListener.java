/*
 * Callbacks for pixel height changes and for switches between expanded and collapsed state.
 */
package com.gallerex.messenger.chat;

public interface MediaPanelListener {

    void onHeightChanged(int pixelDelta);

    void onStateChanged(boolean expanded);
}
