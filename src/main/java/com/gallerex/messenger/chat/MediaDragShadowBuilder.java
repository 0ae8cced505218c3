/*
 * Drag shadow that, when given a bitmap, draws that bitmap as the shadow at screen width and a
 * height of width / 9 × 16, with a fixed touch point. Without a bitmap, both drawing and metrics
 * fall back to View.DragShadowBuilder's handling of the view.
 */
package com.gallerex.messenger.chat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.View;

import com.gallerex.messenger.utils.DisplayUtils;

public final class MediaDragShadowBuilder extends View.DragShadowBuilder {

    final ChatInputState panel;
    private final Bitmap snapshot;

    MediaDragShadowBuilder(ChatInputState panel, View view, Bitmap snapshot) {
        super(view);
        this.panel = panel;
        this.snapshot = snapshot;
    }

    private boolean hasSnapshot() {
        return snapshot != null;
    }

    @Override
    public final void onDrawShadow(@NonNull Canvas canvas) {
        if (hasSnapshot()) {
            // The snapshot, drawn at the top-left, is the whole shadow.
            canvas.drawBitmap(snapshot, 0.0f, 0.0f, new Paint());
        } else {
            super.onDrawShadow(canvas);
        }
    }

    @Override
    public final void onProvideShadowMetrics(@NonNull Point outShadowSize, @NonNull Point outShadowTouchPoint) {
        if (hasSnapshot()) {
            int width = DisplayUtils.getDisplayMetrics().widthPixels;
            // Integer division runs first: width 1080 gives 120 × 16 = 1920, and width 1000 gives
            // 111 × 16 = 1776.
            outShadowSize.set(width, (width / 9) * 16);
            // The touch point sits 200 px right of and 200 px below the shadow's corner, whatever
            // the grab position.
            outShadowTouchPoint.set(200, 200);
        } else {
            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
        }
    }
}
