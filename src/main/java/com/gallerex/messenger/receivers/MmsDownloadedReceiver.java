package com.gallerex.messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallerex.messenger.service.SmsMmsListenerService;
import com.gallerex.messenger.utils.IntentUtils;
import com.gallerex.messenger.utils.Logger;

/**
 * BroadcastReceiver which listens to MMS messages dispatched after being downloaded.
 * It basically just forces initialization of the SmsMmsListenerService.
 */
public class MmsDownloadedReceiver extends BroadcastReceiver
{
	private static final String TAG = MmsDownloadedReceiver.class.getSimpleName();

	/**
	 * The observing check means registerObservers runs only once for the singleton listener
	 * service.
	 */
	@Override public void onReceive(final Context context, final Intent intent)
	{
        Logger.debug(TAG, "Received MMS download notification. " + IntentUtils.describeIntent(intent));

        // grab handle to listenerService singleton, and poke its mmsObserver (to force it to initialize, etc.)
        SmsMmsListenerService listenerService = SmsMmsListenerService.getInstance();

        // register the observers if not done yet
        if (!listenerService.observing)
            listenerService.registerObservers();

        // The change is reported as a self-change, and the observers are already registered by
        // this point.
        listenerService.mmsObserver.onChange(true);
	}
}
