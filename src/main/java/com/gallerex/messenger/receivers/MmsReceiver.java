/*
 * Extends PushReceiver so that its handling of the incoming MMS push runs first, then logs a
 * description of the received intent for debugging.
 */
package com.gallerex.messenger.receivers;

import android.content.Context;
import android.content.Intent;

import com.android.mms.transaction.PushReceiver;
import com.gallerex.messenger.utils.IntentUtils;
import com.gallerex.messenger.utils.Logger;

public class MmsReceiver extends PushReceiver
{
	private static final String TAG = MmsReceiver.class.getSimpleName();
	
	@Override public void onReceive(final Context context, final Intent intent)
	{
		super.onReceive(context, intent);
		Logger.debug(TAG, IntentUtils.describeIntent(intent));
	}
}
