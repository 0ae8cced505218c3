/*
 * Forwards each frame of a ValueAnimator to ChatInputState.applyAnimatedLayout, together with the
 * panel and layout params bound when it was created. The constructor is private, so instances come
 * only from create, typed as the plain update-listener interface.
 */
package com.gallerex.messenger.chat;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

final class LayoutAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    private final ChatInputState panel;
    private final FrameLayout.LayoutParams layoutParams;

    private LayoutAnimatorListener(ChatInputState panel, FrameLayout.LayoutParams layoutParams) {
        this.panel = panel;
        this.layoutParams = layoutParams;
    }

    public static ValueAnimator.AnimatorUpdateListener create(ChatInputState panel, FrameLayout.LayoutParams layoutParams) {
        return new LayoutAnimatorListener(panel, layoutParams);
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        ChatInputState.applyAnimatedLayout(panel, layoutParams, animation);
    }
}
