/*
 * Supplies accessibility data for SlidingPaneLayout. The default delegate fills node info into a
 * separate copy, and selected properties are copied onto the real node. Then the pane's class
 * name, source, parent and children are set. Children that are invisible, or that the pane reports
 * as dimmed, are left out. Events from dimmed children are not passed on.
 */
package com.gallerex.messenger.view.widgets;

import android.graphics.Rect;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;

final class SlidingPaneAccessibilityDelegate extends AccessibilityDelegateCompat {
    private final Rect tempRect;
    final SlidingPaneLayout pane;

    SlidingPaneAccessibilityDelegate(SlidingPaneLayout pane) {
        this.pane = pane;
        this.tempRect = new Rect();
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
        // Working on a copy keeps the default delegate's writes off the real node, so only the
        // properties listed below reach it; the copy is recycled once read.
        AccessibilityNodeInfoCompat copy = AccessibilityNodeInfoCompat.obtain(info);
        super.onInitializeAccessibilityNodeInfo(view, copy);
        // tempRect is shared scratch space, reused for both bounds reads.
        Rect rect = this.tempRect;
        copy.getBoundsInParent(rect);
        info.setBoundsInParent(rect);
        copy.getBoundsInScreen(rect);
        info.setBoundsInScreen(rect);
        info.setVisibleToUser(copy.isVisibleToUser());
        info.setPackageName(copy.getPackageName());
        info.setClassName(copy.getClassName());
        info.setContentDescription(copy.getContentDescription());
        info.setEnabled(copy.isEnabled());
        info.setClickable(copy.isClickable());
        info.setFocusable(copy.isFocusable());
        info.setFocused(copy.isFocused());
        info.setAccessibilityFocused(copy.isAccessibilityFocused());
        info.setSelected(copy.isSelected());
        info.setLongClickable(copy.isLongClickable());
        info.addAction(copy.getActions());
        info.setMovementGranularities(copy.getMovementGranularities());
        copy.recycle();
        // Overrides the class name copied from the default node.
        info.setClassName(SlidingPaneLayout.class.getName());
        info.setSource(view);
        ViewParent parentView = ViewCompat.getParentForAccessibility(view);

        // The parent is set only when the accessibility parent is a View.
        if (parentView instanceof View) {
            info.setParent((View)parentView);
        }

        int childCount = this.pane.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = this.pane.getChildAt(i);
            if (this.isIgnored(child) || child.getVisibility() != View.VISIBLE)
                continue;
            // Each listed child is marked important for accessibility so that services see it.
            ViewCompat.setImportantForAccessibility(child, View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            info.addChild(child);
        }
    }

    @Override
    public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);
        event.setClassName(SlidingPaneLayout.class.getName());
    }

    @Override
    public final boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        // Returning false stops events from a dimmed child from being sent.
        if (!this.isIgnored(child)) {
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
        return false;
    }

    private boolean isIgnored(View view) {
        return this.pane.isDimmed(view);
    }
}
