/*
 * Horizontal strip of group member avatars that tracks which members are active and which are
 * typing. addUser adds a dimmed, clickable avatar for each new address. markUserActive brightens a
 * known member's avatar and moves it to the front, and setTyping inserts an animated typing
 * indicator. A Handler bound to the constructing thread's looper runs the timeouts. A typing
 * indicator is cleared after 6 seconds, and a member is marked not active 60 seconds after their
 * typing ends.
 */
package com.gallerex.messenger.chat.views.status;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.R;
import com.gallerex.messenger.transformations.ChatPhotoTransformation;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.avatar.AvatarUtils;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GroupStatusBar extends HorizontalScrollView  {
	public LinearLayout container;

	ToolTipRelativeLayout tooltipLayout;

	public void setToolTipRelativeLayout(ToolTipRelativeLayout layout) {
		this.tooltipLayout = layout;
	}

	Handler handler;

	/**
	 * A value of false means the avatar is shown dimmed and true means active. Keys are addresses
	 * from addUser or ids from markUserActive.
	 */
	public final Map<String, Boolean> activeUsers = new HashMap<String, Boolean>();

	/**
	 * Keyed by user.username and filled only when addUser gets a non-null descriptor. An avatar
	 * added without a descriptor can't later be brightened or dimmed by id.
	 */
	public final Map<String, UserImageContainer> userImageViews = new HashMap<String, UserImageContainer>();

	/**
	 * Holds at most one typing indicator per user id; setTyping checks this map before creating a
	 * new one.
	 */
	private final Map<String, UserImageContainer> typingViews = new HashMap<String, UserImageContainer>();

	/**
	 * The task last posted for each user id, since the handler removes a task only by identity.
	 */
	final Map<String, Runnable> clearTypingTasks = new HashMap<String, Runnable>();
	final Map<String, Runnable> notActiveTasks = new HashMap<String, Runnable>();

	private final boolean disabled = false;
	
	/**
	 * Set to true whenever setUserNotActive runs; nothing in this class sets it back to false.
	 */
	private boolean shouldSendActiveBack = false;


	public GroupStatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public GroupStatusBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public GroupStatusBar(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		handler = new Handler();

		container = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		container.setLayoutParams(lp);
		container.setOrientation(LinearLayout.HORIZONTAL);
		if (!disabled) {
			// Animates child insertions and removals, such as typing indicators appearing and
			// avatars moving to the front.
			container.setLayoutTransition(new LayoutTransition());
		}
		addView(container);
	}
	
	// reschedules itself every six seconds
	final Runnable keepAliveRunnable = new Runnable() {
		@Override
		public void run() {
			handler.postDelayed(keepAliveRunnable, 6000);
		}
	};

	public final void addUser(final String address, final String name, final UserDescriptor user) {
		// put returns the previous value, so null means the address is new. A repeated addUser for
		// the same address only resets it to not active and adds no second avatar.
		final Boolean old = activeUsers.put(address, false);
		if (old == null) {
			final UserImageContainer avatar = new UserImageContainer(this, getContext());
			avatar.setPadding(0, 0, 0, 0);
			loadChatPhoto(avatar, user);
			final ImageView image = avatar.getImageView();
			if (!disabled) {
				avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicks do nothing until setToolTipRelativeLayout has supplied a layout.
						if (tooltipLayout != null) {
							final UserInfoView userInfoView = new UserInfoView(GroupStatusBar.this, getContext(), name,
									user);
							ToolTip toolTip = new ToolTip().withContentView(userInfoView)
									.withColor(getResources().getColor(R.color.gray_bubble_bg)).withoutShadow();

							ToolTipView toolTipView = tooltipLayout.showToolTipForView(toolTip, image);
							toolTipView.setOnToolTipViewClickedListener(userInfoView);
							image.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in));
							// The earlier alpha is saved while the avatar shows fully opaque, so
							// the dismiss task posted for one second later can restore it.
							final float alpha = image.getAlpha();
							image.setAlpha(1.0f);
							handler.postDelayed(new TooltipDismissTask(GroupStatusBar.this, toolTipView, image, alpha), 1000);

						}
					}
				});
				// New avatars start at 0.4 alpha, which marks the member as not yet active.
				avatar.getImageView().setAlpha(0.4f);
			}
			container.addView(avatar);
			if (user != null) {
				userImageViews.put(user.username, avatar);
			}
		}
	}

	public final void setTyping(String userId, boolean typing) {
		// Typing updates apply only to other, already known users. The call also brightens their
		// avatar as a side effect.
		if (markUserActive(userId)) {
			if (!disabled) {
				if (typing) {
					if (typingViews.get(userId) == null) {
						final UserImageContainer typingView = new UserImageContainer(this, getContext());
						typingView.getImageView().setBackgroundResource(R.drawable.group_typing_animation);
						((AnimationDrawable) typingView.getImageView().getBackground()).start();
						typingViews.put(userId, typingView);
						// The indicator goes right after the child whose view id equals the user
						// id, otherwise at index 1, clamped to the child count.
						int destination = 1;
						for (int i = 0; i < container.getChildCount(); ++i) {
							if (String.valueOf(container.getChildAt(i).getId()).equals(userId)) {
								destination = i + 1;
								break;
							}
						}
						// With three children and a match at index 2, destination is 3, which
						// equals the count, so the indicator is appended at the end. In an empty
						// container the default 1 clamps to 0.
						destination = (destination > container.getChildCount()) ? container.getChildCount() : destination;
						container.addView(typingView, destination);
						// Any earlier clear task is cancelled before the new one is stored and
						// posted with the user id as token, so only the latest 6-second timeout
						// fires.
						handler.removeCallbacks(clearTypingTasks.get(userId));
						clearTypingTasks.put(userId, new ClearTypingTask(this, userId));
						handler.postAtTime(clearTypingTasks.get(userId), userId, SystemClock.uptimeMillis()
								+ 6000L);
					}
				} else {
					// Typing stopped: the clear timeout is dropped, the indicator is removed at
					// once, and the 60-second not-active timeout starts over.
					handler.removeCallbacks(clearTypingTasks.get(userId));
					removeTyping(userId);
					handler.removeCallbacks(notActiveTasks.get(userId));
					notActiveTasks.put(userId, new UserNotActiveTask(this, userId));
					handler.postAtTime(notActiveTasks.get(userId), userId, SystemClock.uptimeMillis()
							+ 60000L);
				}
			}
		}
	}

	/**
	 * Returns true only for a non-null id, not equal to the local username, that
	 * was already in activeUsers. An unknown id is still recorded as active, so a later addUser
	 * for it adds no avatar.
	 */
	public final boolean markUserActive(String userId) {
		boolean result = userId != null && !StringUtils.equals(userId, Settings.userId.get());
		if (result) {
			final Boolean old = activeUsers.put(userId, true);
			if (old != null && !old) {
				UserImageContainer avatar = userImageViews.get(userId);
				if (avatar != null) {
					if (!disabled) {
						// With more than one tracked avatar, the newly active one moves to index 0
						// at full opacity. A lone avatar just fades to full opacity where it is.
						if (userImageViews.size() > 1) {
							container.removeView(avatar);
							avatar.getImageView().setAlpha(1.0f);
							container.addView(avatar, 0);
						} else {
							avatar.getImageView().animate().alpha(1.0f);
						}
					}
				}
			}
			return old != null;
		} else {
			return false;
		}
	}

	public void setUserNotActive(String userId) {
		setShouldSendActiveBack(true);
		// Both pending timeouts are cancelled, so a task still queued can't run this again or
		// clear a newer typing indicator.
		handler.removeCallbacks(clearTypingTasks.get(userId));
		handler.removeCallbacks(notActiveTasks.get(userId));
		// The user stays in activeUsers with the value false. The next markUserActive call
		// therefore treats it as a known user and brightens the avatar again.
		activeUsers.put(userId, false);
		UserImageContainer avatar = userImageViews.get(userId);
		if (avatar != null) {
			if (!disabled) {
				avatar.getImageView().animate().alpha(0.5f);
			}
		}
		removeTyping(userId);
	}

	public final void removeTyping(String userId) {
		UserImageContainer typingView = typingViews.get(userId);
		if (typingView != null) {
			container.removeView(typingView);
			typingViews.remove(userId);
		}
	}

	/**
	 * Uses the chat photo URI when it is not blank, otherwise a generated avatar for INVI users.
	 * With neither, the current drawable stays.
	 */
	public final void loadChatPhoto(final UserImageContainer view, UserDescriptor user) {
		String avatarUri = null;
		if (user != null) {
			if (StringUtils.isNotBlank(user.getChatPhotoUri())) {
				avatarUri = user.getChatPhotoUri();
			} else if (user.getChannelType().equals(ChannelType.INVI)) {
				avatarUri = AvatarUtils.getUserChatPhotoUri(user.username);
			}
		}
		if (avatarUri != null) {
			// Picasso loads asynchronously, resizes the image to a square of the status bar height
			// and center-crops it. The current drawable serves as the placeholder, so the avatar
			// doesn't go blank while the image loads.
			Picasso.with(getContext())
					.load(avatarUri)
					.transform(new ChatPhotoTransformation())
					.resizeDimen(R.dimen.group_statusbar_height, R.dimen.group_statusbar_height)
					.placeholder(view.getImageView().getDrawable())
					.centerCrop()
					.into(view.getImageView(), null);
		}
	}

	public boolean getShouldSendActiveBack() {
		return shouldSendActiveBack;
	}

	public void setShouldSendActiveBack(boolean shouldSendActiveBack) {
		this.shouldSendActiveBack = shouldSendActiveBack;
	}
	
	/**
	 * Returns the live map rather than a copy, so callers' changes affect the bar directly.
	 */
	public Map<String, UserImageContainer> getUserIdToImageViewMap() {
		return userImageViews;
	}
}
