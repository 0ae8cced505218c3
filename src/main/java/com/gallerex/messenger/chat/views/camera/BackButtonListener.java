/*
 * Handles the camera header's back button by telling the host MainNavigationActivity's chat input
 * to close the camera; any other host activity makes the cast fail.
 */
package com.gallerex.messenger.chat.views.camera;

import android.view.View;

import com.gallerex.messenger.activities.MainNavigationActivity;

final class BackButtonListener implements View.OnClickListener {

	private final CameraViewFragment fragment;

	BackButtonListener(CameraViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		((MainNavigationActivity) fragment.getActivity()).chatInput.closeCamera();
	}
}
