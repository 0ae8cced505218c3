/*
 * Drives the recording indicator's pulse: each animator frame sets recButton's horizontal and
 * vertical scale to the current animated value, between 0.8 and 1.2, so it grows evenly.
 */
package com.gallerex.messenger.chat.views.camera;

import android.animation.ValueAnimator;

final class PulseAnimationListener implements ValueAnimator.AnimatorUpdateListener {

	private final CameraViewFragment fragment;

	static ValueAnimator.AnimatorUpdateListener create(CameraViewFragment fragment) {
		return new PulseAnimationListener(fragment);
	}

	private PulseAnimationListener(CameraViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator animation) {
		float value = (float) animation.getAnimatedValue();
		fragment.recButton.setScaleX(value);
		fragment.recButton.setScaleY(value);
	}
}
