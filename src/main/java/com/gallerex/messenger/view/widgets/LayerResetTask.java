/*
 * Posted task that sets a child's layer type back to none and redraws its region, but only if the
 * child still belongs to the pane.
 */
package com.gallerex.messenger.view.widgets;

import android.support.v4.view.ViewCompat;
import android.view.View;

final class LayerResetTask implements Runnable {
    final View child;
    final SlidingPaneLayout pane;

    LayerResetTask(SlidingPaneLayout pane, View child) {
        this.pane = pane;
        this.child = child;
    }

    @Override
    public final void run() {
        if (this.child.getParent() == this.pane) {
            ViewCompat.setLayerType(this.child, ViewCompat.LAYER_TYPE_NONE, null);
            this.pane.invalidateChildRegion(this.child);
        }
        // The task is removed from the pane's pending list in every case.
        this.pane.postedRunnables.remove(this);
    }
}
