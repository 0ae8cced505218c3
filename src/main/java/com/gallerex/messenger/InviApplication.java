package com.gallerex.messenger;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.provider.Settings.Global;

import com.gallerex.messenger.comm.RequestFactory;
import com.gallerex.messenger.control.notifications.PopupNotifier;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.service.MessagingCore;
import com.gallerex.messenger.utils.DisplayUtils;
import com.gallerex.messenger.utils.Logger;

/**
 * The application singleton: the code reaches it as getInstance() and getContext().
 */
public class InviApplication extends Application
{
    private static InviApplication instance;

    public InviService inviService;

    /** The app's one RequestFactory. */
    public RequestFactory requestFactory;

    /** The app's local stores; messageStorage makes the tasks that write a message's state. */
    public final DataManager dataManager = new DataManager();

    public static final class DataManager
    {
        public final MessageStorage messageStorage = new MessageStorage();
    }

    public static final class MessageStorage
    {
        /** A task that stores the message as failed to send (a stuck MMS given up). */
        public AsyncTask<Void, Void, Boolean> createSendFailedTask(final MessageDescriptor message)
        {
            return new AsyncTask<Void, Void, Boolean>()
            {
                @Override
                protected Boolean doInBackground(Void... params)
                {
                    message.forceSetDeliveryStatus(MessageDescriptor.MessageDeliveryStatus.SEND_FAILED);
                    return InviDatabaseHelper.getInstance().updateDeliveryStatus(message);
                }
            };
        }
    }

    /** The messaging core (the running service's chat dispatcher). */
    public final MessagingCore core = new MessagingCore();

    public static InviApplication getInstance()
    {
        return instance;
    }

    public static Context getContext()
    {
        return instance;
    }

    public static ContentResolver getAppContentResolver()
    {
        return instance.getContentResolver();
    }

    public static int getVersionCode(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        requestFactory = new RequestFactory();
        DisplayUtils.initialize(this);
        PopupNotifier.init(this);
        InviDatabaseHelper.init(this);
        AppModel.loadSettings(this);
    }

    /** The key-value store behind the database caches; null when it cannot be opened. */
    private com.snappydb.DB cacheStorage;

    /**
     * The key-value store kept in the file "InviCache", opened on the first call that asks for it
     * (open true). Null when it is not open or cannot be opened, which disables the caches.
     */
    public synchronized com.snappydb.DB getCacheStorage(boolean open)
    {
        if (cacheStorage == null && open)
        {
            try
            {
                cacheStorage = com.snappydb.DBFactory.open(this, "InviCache");
            }
            catch (com.snappydb.SnappydbException e)
            {
                Logger.error("InviApplication", e);
            }
        }
        return cacheStorage;
    }

    public void setService(InviService service)
    {
        inviService = service;
    }

    public ConnectivityManager getConnectivityManager()
    {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isNetworkAvailable()
    {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True once the account's credentials are loaded, so requests can be signed. */
    public boolean isAuthenticated()
    {
        return AppModel.username != null
                && AppModel.token != null
                && AppModel.token.length() > 0;
    }

    public boolean isAirplaneModeOn()
    {
        return Global.getInt(getContentResolver(), Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public boolean canVibrate()
    {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator();
    }

    public void vibrate(long milliseconds)
    {
        if (canVibrate())
        {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
        }
    }
}
