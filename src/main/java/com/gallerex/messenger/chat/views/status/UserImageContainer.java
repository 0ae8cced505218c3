/*
 * Frame that inflates the avatar layout and exposes its user_image view. The status bar uses it
 * both for member avatars and for typing indicators.
 */
package com.gallerex.messenger.chat.views.status;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallerex.messenger.R;

public final class UserImageContainer extends FrameLayout {

	final GroupStatusBar statusBar;

	private final ImageView imageView;

	UserImageContainer(GroupStatusBar statusBar, Context context) {
		super(context);
		this.statusBar = statusBar;
		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.group_user_status_image_container, this);
		imageView = (ImageView) findViewById(R.id.user_image);
	}

	public final ImageView getImageView() {
		return imageView;
	}

}
