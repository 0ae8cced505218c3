package com.gallerex.messenger.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.inbound.ChatDispatcher;
import com.gallerex.messenger.comm.DeleteRequest;
import com.gallerex.messenger.comm.GetRequest;
import com.gallerex.messenger.comm.NoCredentialsException;
import com.gallerex.messenger.gcm.EventsSyncManager;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.collections.persistent.PersistentIdSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles two actions: a sync fetches pending events and forwards each new one to InviService, and
 * a clean deletes them on the server. An IntentService runs queued intents one at a time on one
 * worker thread.
 */
public class EventsApiService extends IntentService {

    private PersistentIdSet eventIds;

    private SharedPreferences preferences;

    public EventsApiService() {
        super("EventsApiService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String action = intent.getAction();

        if (IntentConsts.eventsApiSyncAction.equals(action)) {

            boolean messagesReceived = false;
            try {
                // get a lock in order to avoid concurrent fetches
                if (!EventsSyncManager.getInstance().takeSyncNeeded()) {
                    // No fetch happens here, but control still reaches markSyncNeeded below, and
                    // because messagesReceived stays false the dispatcher is flushed.
                    Log.e("EventsApiService", "Did not fetch because the lock can't be obtained");
                    // ensure sync running is considered to be true
                    EventsSyncManager.getInstance().setSyncRunning(true);
                } else {

                    // stop running things if any before calling the fetch events webservice so that we don't
                    // have potentially conflicting update between what fetch return and whatever sending events
                    // server side.
                    ChatDispatcher chatDispatcher = InviApplication.getInstance().core.chatDispatcher;
                    if (chatDispatcher != null) {
                        // Tasks already queued in the sender are discarded, not deferred.
                        chatDispatcher.sender.executor.pause();
                        chatDispatcher.sender.executor.getQueue().clear();
                    }

                    GetRequest req = InviApplication.getInstance().requestFactory.get("https://events-api.parlo.example/v3/events");
                    req.setBaseUrl("https://events-api.parlo.example");

                    req.useDefaultCredentials();

                    if (req.execute()) {

                        int statusCode = req.statusCode;

                        // accept only 2xx and 3xx responses
                        if (statusCode >= 200 && statusCode < 400) {

                            JSONArray jsonArray = new JSONArray(req.getResponseText());
                            int length = jsonArray.length();

                            JSONObject eventObject;

                            // Walks the array from last to first: i = 1 reads index length - 1 and
                            // i = length reads index 0.
                            for (int i = 1; i <= length; i ++) {
                                // Each event has its own try, so a malformed event is logged and
                                // skipped and the rest of the batch is still handled.
                                try {
                                    eventObject = new JSONObject(String.valueOf(jsonArray.get(length - i)));

                                    // Events without an id all get 0, so they share the key "0"
                                    // and only the first one since the last flush is delivered.
                                    long eventId = eventObject.optLong("id", 0);
                                    String type = eventObject.getString("type");
                                    // Keeps the text after the last dot, e.g. "a.b.Msg" becomes
                                    // "Msg". With no dot, lastIndexOf gives -1 and the whole
                                    // string is kept.
                                    type = type.substring(type.lastIndexOf(".")+1);
                                    String content64 = eventObject.getString("content");
                                    // The content field holds base64 of UTF-8 JSON text. A decode
                                    // or parse failure lands in the per-event catch.
                                    byte[] bytesBase64 = Base64.decode(content64, Base64.DEFAULT);

                                    String textDecoded = new String(bytesBase64, "UTF-8");

                                    final JSONObject content = new JSONObject(textDecoded);

                                    JSONObject notification = new JSONObject();
                                    notification.put("type", type);
                                    notification.put("content", content);

                                    // Avoid to process events twice
                                    if (!eventIds.contains(String.valueOf(eventId))) {
                                        // Store processed eventId
                                        eventIds.store(String.valueOf(eventId));
                                        // The id is stored before notifying, so an event whose
                                        // notify throws still counts as processed and is not
                                        // delivered again.
                                        InviService.sendNotify(this, notification);
                                    }

                                } catch (Exception e) {
                                    Logger.error("EventsApiService", e);
                                }

                            }
                            // Set even if every single event failed. Only a non-2xx/3xx status, a
                            // failed execute or an unparseable top-level array leaves it false.
                            messagesReceived = true;
                        }
                    }
                }

            } catch(NoCredentialsException e) {
                Log.e("EventsApiService", "This should never happen", e);
            } catch (JSONException e) {
                Log.e("EventsApiService", "Unable to un-serialize some JSON answer from Parlo server", e);
            } finally {
                // flush duplicated id list each week
                long flushEventIdsTime = preferences.getLong("next_flush_time", 0);
                if (flushEventIdsTime <= System.currentTimeMillis()) {
                    // the first sync keeps the ids it stored and only sets the time of the first flush
                    if (flushEventIdsTime > 0) flushEventIds();
                    preferences.edit().putLong("next_flush_time", System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS).apply();
                }
            }

            // release the lock
            EventsSyncManager.getInstance().markSyncNeeded();
            ChatDispatcher chatDispatcher = InviApplication.getInstance().core.chatDispatcher;

            if (messagesReceived) {
                // Another sync was requested while this one fetched, so fetch again instead of
                // flushing.
                if (EventsSyncManager.getInstance().isSyncRunning()) {
                    EventsSyncManager.getInstance().onFetchStart();
                } else {
                    // if sync is not running anymore, let's flush the sent messages etc.
                    if (chatDispatcher != null) {
                        chatDispatcher.flush();
                    }
                }
            } else {
                // if the fetch didn't go through, let's flush the sent messages etc.
                if (chatDispatcher != null) {
                    chatDispatcher.flush();
                }
            }
        } else if (IntentConsts.eventsApiCleanAction.equals(action)) {
            // needed until the server confirms it, so a clean that fails is asked again
            EventsSyncManager.getInstance().setCleanNeeded(true);
            try {
                DeleteRequest req = InviApplication.getInstance().requestFactory.delete("https://events-api.parlo.example/v3/events");
                req.setBaseUrl("https://events-api.parlo.example");
                req.useDefaultCredentials();
                // Only exactly 200 clears the flag. Any other outcome leaves clean needed.
                if (req.execute() && req.statusCode == 200) {
                    EventsSyncManager.getInstance().setCleanNeeded(false);
                }
            } catch (NoCredentialsException e) {
                e.printStackTrace();
            }
        }
    }

    private void flushEventIds() {
        if (eventIds != null) {
            eventIds.clear();
            eventIds.save();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ids of the events already processed
        eventIds = new PersistentIdSet(InviApplication.getInstance(), "event_ids_set");
        preferences = PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance());
    }
}
