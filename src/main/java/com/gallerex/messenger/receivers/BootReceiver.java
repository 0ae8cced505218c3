/*
 * When this receiver gets a broadcast, it clears the stored boot state, starts InviService and
 * then ListenSmsService, and tells the EventsSyncManager singleton that a fetch is starting. The
 * state is cleared before either service is started.
 */
package com.gallerex.messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallerex.messenger.gcm.EventsSyncManager;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.service.ListenSmsService;
import com.gallerex.messenger.utils.Logger;

public class BootReceiver extends BroadcastReceiver
{
	@Override public void onReceive(final Context context, final Intent data)
	{
		Logger.debug("BootReceiver", "Starting InviService...");
		
		Settings.BOOT_STATE.clear();
		
		context.startService(new Intent(context, InviService.class));
        
        context.startService(new Intent(context, ListenSmsService.class));

		EventsSyncManager.getInstance().onFetchStart();
	}
}
