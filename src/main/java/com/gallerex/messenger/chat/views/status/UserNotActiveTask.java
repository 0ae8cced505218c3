/*
 * Delayed task that marks one user not active in the status bar, 60 seconds after their typing
 * stops or expires.
 */
package com.gallerex.messenger.chat.views.status;

final class UserNotActiveTask implements Runnable {

	final GroupStatusBar statusBar;

	private final String userId;

	UserNotActiveTask(GroupStatusBar statusBar, String userId) {
		this.statusBar = statusBar;
		this.userId = userId;
	}

	@Override
	public final void run() {
		statusBar.setUserNotActive(userId);
	}
}
