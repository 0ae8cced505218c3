/*
 * Shares one ChatInputState with its two touch listeners, one drag-based and one fling-based,
 * which reach panel state through its panel field.
 */
package com.gallerex.messenger.chat;

import android.view.View;

final class MediaTouchHandler {

    final ChatInputState panel;
    final View.OnTouchListener dragListener;
    View.OnTouchListener flingListener;

    MediaTouchHandler(ChatInputState chatInputState) {
        this.panel = chatInputState;
        dragListener = new DragTouchListener(this);
        flingListener = new FlingTouchListener(this);
    }
}
