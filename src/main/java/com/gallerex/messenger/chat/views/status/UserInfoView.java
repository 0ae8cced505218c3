/*
 * Tooltip content that shows a group member's name, where clicking the tooltip opens that member's
 * conversation. On a click it opens the thread panel if it is closed, then searches the thread
 * list for a matching thread. INVI users match by username, and SMS users match an SMS thread by
 * normalized phone number. A match is selected, scrolled to by a posted task, and the method
 * returns. Otherwise the thread view is cleared and openThread is called with the user.
 */
package com.gallerex.messenger.chat.views.status;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.activities.ScrollToThreadTask;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;
import com.nhaarman.supertooltips.ToolTipView;

import org.apache.commons.lang3.StringUtils;

public final class UserInfoView extends LinearLayout implements ToolTipView.OnToolTipViewClickedListener {

	final GroupStatusBar statusBar;

	UserInfoView(GroupStatusBar statusBar, Context context, String name, UserDescriptor user) {
		super(context);
		this.statusBar = statusBar;
		View.inflate(getContext(), R.layout.group_user_information_view, this);
		TextView text = (TextView) findViewById(R.id.text);
		text.setText(name);
		this.user = user;
	}

	private UserDescriptor user = null;

	@Override
	public final void onToolTipViewClicked(final ToolTipView toolTipView) {
		if (user != null) {
			// The cast throws when the view's context is not a MainNavigationActivity.
			final MainNavigationActivity mainActivity = (MainNavigationActivity) getContext();
			final UserDescriptor user = this.user;
			if (user != null && mainActivity.threadContainer != null) {
				if (!mainActivity.threadContainer.isPanelOpen()) {
					// The panel is opened only when the shared panelState exists; its close
					// request is cleared first so the panel opens.
					if (MainNavigationActivity.panelState != null) {
						MainNavigationActivity.panelState.closeRequested = false;
						mainActivity.threadContainer.openPanel(false);
					}
				}
				if (mainActivity.threadList != null && mainActivity.threadList.adapter != null) {
					for (int i = 0; i < mainActivity.threadList.adapter.getCount(); ++i) {
						final ThreadDescriptor thread = (ThreadDescriptor) mainActivity.threadList.adapter.getItem(i);
						if ((user.getChannelType() == ChannelType.INVI && user.getUserName() != null && thread
								.getAddress().compareTo(user.getUserName()) == 0)
								|| (user.getChannelType() == ChannelType.SMS
										&& thread.getChannelType() == user.getChannelType() && !StringUtils.isBlank(user.phone) && thread
											.getAddress().compareTo(ContactPhotoHelper.normalizePhoneNumber(user.phone)) == 0)) {
							mainActivity.threadList.listView.setSelection(i);
							mainActivity.threadList.listView.post(new ScrollToThreadTask(mainActivity,
									mainActivity.threadContainer, user, mainActivity.threadList));
							return;
						}
					}
					// When the list exists but has no match, the current thread view is cleared
					// before openThread. With no list or adapter, openThread runs directly.
					mainActivity.threadContainer.setThreadView(null);
				}
				mainActivity.openThread(null, user);
			}
		}
	}
}
