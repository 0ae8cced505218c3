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

    SlidingPaneAccessibilityDelegate(SlidingPaneLayout p) {
        this.pane = p;
        this.tempRect = new Rect();
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
        // Super fills a copy. Only the properties listed below are carried over, and the copy's
        // children are not, so dimmed children can be left out.
        AccessibilityNodeInfoCompat accessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.obtain(info);
        super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfoCompat);
        Rect rect = this.tempRect;
        accessibilityNodeInfoCompat.getBoundsInParent(rect);
        info.setBoundsInParent(rect);
        accessibilityNodeInfoCompat.getBoundsInScreen(rect);
        info.setBoundsInScreen(rect);
        info.setVisibleToUser(accessibilityNodeInfoCompat.isVisibleToUser());
        info.setPackageName(accessibilityNodeInfoCompat.getPackageName());
        info.setClassName(accessibilityNodeInfoCompat.getClassName());
        info.setContentDescription(accessibilityNodeInfoCompat.getContentDescription());
        info.setEnabled(accessibilityNodeInfoCompat.isEnabled());
        info.setClickable(accessibilityNodeInfoCompat.isClickable());
        info.setFocusable(accessibilityNodeInfoCompat.isFocusable());
        info.setFocused(accessibilityNodeInfoCompat.isFocused());
        info.setAccessibilityFocused(accessibilityNodeInfoCompat.isAccessibilityFocused());
        info.setSelected(accessibilityNodeInfoCompat.isSelected());
        info.setLongClickable(accessibilityNodeInfoCompat.isLongClickable());
        info.addAction(accessibilityNodeInfoCompat.getActions());
        info.setMovementGranularities(accessibilityNodeInfoCompat.getMovementGranularities());
        // The copy goes back to the pool and must not be used after this.
        accessibilityNodeInfoCompat.recycle();
        // Reports the pane's own class name instead of whatever the copy held.
        info.setClassName(SlidingPaneLayout.class.getName());
        info.setSource(view);
        // The source and parent are set by hand because they are not copied from the copy.
        ViewParent parentView = ViewCompat.getParentForAccessibility(view);

        if (parentView instanceof View) {
            info.setParent((View)parentView);
        }

        int childCount = this.pane.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = this.pane.getChildAt(i);
            // Children that are dimmed or not VISIBLE are left out of the node tree.
            if (this.isIgnored(child) || child.getVisibility() != View.VISIBLE)
                continue;
            // Children that are included are marked important so accessibility services expose
            // them.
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
        // Returning false drops events from dimmed children.
        if (!this.isIgnored(child)) {
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
        return false;
    }

    private boolean isIgnored(View view) {
        return this.pane.isDimmed(view);
    }
}
