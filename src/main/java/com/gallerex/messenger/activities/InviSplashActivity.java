/*
 * Launch screen that first detects an app upgrade by comparing the stored version code with the
 * installed one. It runs one-off cleanups for old versions and then records the new version. It
 * starts crash reporting and analytics, and on the very first launch it starts a contact sync. It
 * then routes either straight to the main screen or, after a delay, through proceedToNextScreen to
 * the main or registration screen. The splash always finishes itself after routing.
 */
package com.gallerex.messenger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.base.SplashBaseActivity;
import com.gallerex.messenger.control.notifications.NotificationPopupService;
import com.gallerex.messenger.friends.contacts.SyncContactsService;
import com.gallerex.messenger.gcm.EventsSyncManager;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.service.ListenSmsService;
import com.gallerex.messenger.utils.Analytics;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.avatar.LegacyCleanupTask;

import org.apache.commons.lang3.StringUtils;

public class InviSplashActivity extends SplashBaseActivity
{
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppsFlyerLib.sendTracking(this.getApplicationContext());
        setContentView(R.layout.activity_invi_splash);
        int oldVersion = Settings.appVersion.get();
        int newVersion = InviApplication.getVersionCode(InviApplication.getContext());
        // Only upgrades trigger the block; a fresh install whose stored version is not below the
        // current one skips it.
        if (oldVersion < newVersion)
        {
            try {
                Logger.debug("InviSplashActivity", "app was upgraded from version " + oldVersion + " to " + newVersion);
                // Each cleanup runs only when upgrading from below its threshold. Upgrading from
                // 101500, for example, skips this one and runs only the second.
                if (oldVersion < 101027)
                {
                    new LegacyCleanupTask().execute();
                }
                if (oldVersion < 102000)
                {
                    EventsSyncManager.getInstance().trackAndClean("clean_reason", "109_CleanNeededAfterUpgrade");
                }
            }
            catch (Exception e) { Logger.error("InviSplashActivity", e); }
            finally
            {
                // The version is saved in finally, so a failing cleanup is logged but not retried
                // on the next launch.
                Settings.appVersion.set(newVersion);
            }
        }
        Crashlytics.start(this);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        boolean firstRun = false;
        // The flag is set before the sync service starts, so the first-launch sync is requested
        // only once across launches.
        if (!Settings.firstLaunchCompleted.get()) {

            Settings.firstLaunchCompleted.set(true);
            startService(new Intent(this, SyncContactsService.class).setAction(IntentConsts.syncContactsAction));
            firstRun = true;
        }

        // firstRun is true only on the launch that flipped firstLaunchCompleted.
        Analytics.logEvent("104_appBecameActive", "isFirstTime", firstRun);

        // Skips the splash delay when the main screen is already running or the same account check
        // as proceedToNextScreen passes, and then starts the same services.
        if (MainNavigationActivity.isRunning || StringUtils.isNotBlank(Settings.userId.get()))
        {
            InviService.launch(InviSplashActivity.this);
            NotificationPopupService.start();
            ListenSmsService.startListening(this);
            startActivity(new Intent(InviSplashActivity.this, MainNavigationActivity.class));
            finish();
        }
        else
        {
            // Keep the splash screen visible for a while before moving on
            final Handler handler = new Handler();
            // A Handler made with no arguments posts to the current thread, so proceedToNextScreen
            // runs on the UI thread after the configured delay.
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    proceedToNextScreen();
                }}, getResources().getInteger(R.integer.splash_display_duration_milliseconds));
        }
    }
    
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onStop()
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, whatever its codes, moves the splash on to routing.
        proceedToNextScreen();
    }

    /**
     * Only the account branch here starts InviService and SMS listening.
     */
    final void proceedToNextScreen()
    {
        if (StringUtils.isNotBlank(Settings.userId.get())) //  already has an account
        {
            InviService.launch(InviSplashActivity.this);
            NotificationPopupService.start();
            // start listening for sms
            ListenSmsService.startListening(this);
            startActivity(new Intent(InviSplashActivity.this, MainNavigationActivity.class));
            // The fade transition is applied only on the account branch.
            overridePendingTransition(R.anim.fade_in_fast, R.anim.hold);
        }
        else
        {
            startActivity(new Intent(InviSplashActivity.this, RegistrationActivity.class));
        }
        // Both branches finish the splash, so Back from the next screen does not return here.
        finish();
    }
}
