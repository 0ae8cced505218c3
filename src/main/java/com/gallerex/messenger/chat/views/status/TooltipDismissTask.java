package com.gallerex.messenger.chat.views.status;

import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.gallerex.messenger.R;
import com.nhaarman.supertooltips.ToolTipView;

/**
 * Ends a tooltip shown from an avatar click: zooms the avatar back out, restores its earlier
 * alpha, then removes the tooltip.
 */
final class TooltipDismissTask implements Runnable {

	final GroupStatusBar statusBar;

	final ToolTipView tooltip;

	final ImageView imageView;

	final float startAlpha;

	TooltipDismissTask(GroupStatusBar statusBar, ToolTipView tooltip, ImageView imageView, float startAlpha) {
		this.statusBar = statusBar;
		this.tooltip = tooltip;
		this.imageView = imageView;
		this.startAlpha = startAlpha;
	}

	@Override
	public final void run() {
		imageView.startAnimation(AnimationUtils.loadAnimation(statusBar.getContext(), R.anim.zoom_out));
		imageView.setAlpha(startAlpha);
		tooltip.remove();
	}
}
