/*
 * Loads the thread list from the database off the UI thread and caches it. A restarted loader
 * redelivers the cached list and reloads only when content has changed or nothing is cached. While
 * a one-time setting is on, each background load also queues three welcome notifications at one
 * and two minutes. sendMessage builds each notification and hands it to
 * InviService.sendNotification.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.media.ContentType;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadsLoader extends AsyncTaskLoader {
    public final static String TAG = ThreadsLoader.class.getSimpleName();

    protected List<ThreadDescriptor> threads;

    /**
     * Created when the loader is constructed, so its Runnables run on that thread's Looper, not on
     * the loader's worker thread.
     */
    private final Handler handler = new Handler();


    public ThreadsLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (threads != null) {
            deliverResult(threads);
        }
        if (takeContentChanged() || threads == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        threads = null;
    }

    @Override
    public Object loadInBackground() {

        this.threads = InviDatabaseHelper.getInstance().loadThreads(0, false);

        // Called from the worker thread; the queued Runnables fire later on the handler's thread.
        scheduleWelcomeMessages();

        return threads;
    }

    /**
     * Synchronized, so checking and clearing the setting happen together for this loader.
     */
    private synchronized void scheduleWelcomeMessages() {
        if (Settings.showWelcomeMessages.get()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendMessage(InviApplication.getInstance().getResources().getString(R.string.invi_new_welcome_message_1), null);
                    sendMessage(InviApplication.getInstance().getResources().getString(R.string.invi_new_welcome_message_2), ContentType.YOUTUBE.toString());
                }
            }, 60000);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendMessage(InviApplication.getInstance().getResources().getString(R.string.invi_new_welcome_message_3), null);
                }
            }, 120000);

            // Cleared right after posting, so later loads schedule nothing, while the already
            // posted Runnables still fire.
            Settings.showWelcomeMessages.set(false);
        }
    }

    public synchronized void sendMessage(String content, String contentType) {
        JSONObject data = new JSONObject();
        try {
            data.put("by", "28");
            // Android's JSONObject removes a key put with a null value, so plain text messages
            // carry no type field.
            data.put("type", contentType);
            data.put("content", content);
            InviService.sendNotification(getContext(), MessageDescriptor.MessageType.NewMessage, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
