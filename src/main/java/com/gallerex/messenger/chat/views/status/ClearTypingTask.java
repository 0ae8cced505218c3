/*
 * Runs when a typing indicator expires and removes it. It then replaces any pending not-active
 * task for the user with a new one, due 60 seconds later and posted with the user id as token.
 */
package com.gallerex.messenger.chat.views.status;

import android.os.SystemClock;

final class ClearTypingTask implements Runnable {

	final GroupStatusBar statusBar;

	private final String userId;

	ClearTypingTask(GroupStatusBar statusBar, String userId) {
		this.statusBar = statusBar;
		this.userId = userId;
	}

	@Override
	public final void run() {
		statusBar.removeTyping(userId);
		statusBar.handler.removeCallbacks(statusBar.notActiveTasks.get(userId));
		statusBar.notActiveTasks.put(userId, new UserNotActiveTask(statusBar, userId));
		statusBar.handler.postAtTime(statusBar.notActiveTasks.get(userId), userId, SystemClock.uptimeMillis()
				+ 60000L);
	}
}
