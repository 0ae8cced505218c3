package com.gallerex.messenger.chat.views.camera;

import android.animation.Animator;

/**
 * Ends the camera controls' rotation: once an animation ends or is cancelled, the fragment may
 * rotate them again.
 */
final class AnimatorEndListener implements Animator.AnimatorListener {

    final CameraViewFragment fragment;

    AnimatorEndListener(CameraViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.controlsRotating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        fragment.controlsRotating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
