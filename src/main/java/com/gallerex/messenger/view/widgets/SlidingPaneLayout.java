package com.gallerex.messenger.view.widgets;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The support library's sliding pane layout, with this package's accessibility delegate, which
 * leaves the pane out while it is dimmed, and a hardware layer on the pane only while it slides.
 */
public class SlidingPaneLayout extends android.support.v4.widget.SlidingPaneLayout {

    /**
     * Layer resets posted and not yet run; each one removes itself when it runs.
     */
    final ArrayList<LayerResetTask> postedRunnables = new ArrayList<>();

    private PanelSlideListener panelSlideListener;
    private View slideableView;
    private float slideOffset;

    public SlidingPaneLayout(Context context) {
        this(context, null);
    }

    public SlidingPaneLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewCompat.setAccessibilityDelegate(this, new SlidingPaneAccessibilityDelegate(this));
        super.setPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float offset) {
                slideableView = panel;
                slideOffset = offset;
                if (ViewCompat.getLayerType(panel) == ViewCompat.LAYER_TYPE_NONE) {
                    ViewCompat.setLayerType(panel, ViewCompat.LAYER_TYPE_HARDWARE, null);
                }
                if (panelSlideListener != null) {
                    panelSlideListener.onPanelSlide(panel, offset);
                }
            }

            @Override
            public void onPanelOpened(View panel) {
                slideableView = panel;
                slideOffset = 1f;
                postLayerReset(panel);
                if (panelSlideListener != null) {
                    panelSlideListener.onPanelOpened(panel);
                }
            }

            @Override
            public void onPanelClosed(View panel) {
                slideableView = panel;
                slideOffset = 0f;
                postLayerReset(panel);
                if (panelSlideListener != null) {
                    panelSlideListener.onPanelClosed(panel);
                }
            }
        });
    }

    /**
     * The listener is told of every slide, open and close, after this layout has handled it.
     */
    @Override
    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    private void postLayerReset(View child) {
        LayerResetTask task = new LayerResetTask(this, child);
        postedRunnables.add(task);
        ViewCompat.postOnAnimation(this, task);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detached view runs no posted work, so the pending resets run now. Each one removes
        // itself from the list, hence the copy.
        for (LayerResetTask task : new ArrayList<>(postedRunnables)) {
            task.run();
        }
        postedRunnables.clear();
    }

    /**
     * Redraws the area the child covers.
     */
    void invalidateChildRegion(View child) {
        ViewCompat.postInvalidateOnAnimation(this, child.getLeft(), child.getTop(), child.getRight(),
                child.getBottom());
    }

    /**
     * True for the sliding pane while it is slid open and drawn with the fade colour.
     */
    boolean isDimmed(View child) {
        return child != null && child == slideableView && isSlideable() && slideOffset > 0f
                && getSliderFadeColor() != 0;
    }
}
