/*
 * Keeps the preview placed after each layout of the root view. In portrait with an open camera, it
 * moves the preview up by half the gap between the screen height and the root's bottom. In
 * landscape it resets the vertical offset to 0.
 */
package com.gallerex.messenger.chat.views.camera;

import android.content.res.Configuration;
import android.view.View;

import com.gallerex.messenger.utils.DisplayUtils;

final class LayoutChangeListener implements View.OnLayoutChangeListener {

	private final CameraViewFragment fragment;

	static View.OnLayoutChangeListener create(CameraViewFragment fragment) {
		return new LayoutChangeListener(fragment);
	}

	private LayoutChangeListener(CameraViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onLayoutChange(View v,
	                                 int left,
	                                 int top,
	                                 int right,
	                                 int bottom,
	                                 int oldLeft,
	                                 int oldTop,
	                                 int oldRight,
	                                 int oldBottom) {
		int orientation = DisplayUtils.getOrientation(fragment.getActivity());
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (fragment.camera!= null) {
				int deviceHeight = DisplayUtils.getDisplayMetrics().heightPixels;
				// Integer division: for example, screen height 1920 and bottom 1600 give
				// setY(-160).
				fragment.textureView.setY(-(deviceHeight - bottom)/2);
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				fragment.textureView.setTranslationY(0);
		}
	}
}
