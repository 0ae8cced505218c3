package com.gallerex.messenger.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.model.AppModel;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the app's account (type "com.gallerex.messenger.account") and fetches its auth token into
 * AppModel: once when first asked for, and again through {@link #refreshToken(String)} when the
 * server refuses the stored one. Listeners hear of each fetched token.
 */
public final class AccountRegistry {
    private static final String ACCOUNT_TYPE = "com.gallerex.messenger.account";
    private static AccountRegistry instance;

    final Context context;
    Account account;
    private final CopyOnWriteArrayList<AccountListener> listeners = new CopyOnWriteArrayList<AccountListener>();

    private AccountRegistry(Context context) {
        this.context = context;
    }

    public static synchronized AccountRegistry getInstance() {
        if (instance == null) {
            instance = new AccountRegistry(InviApplication.getContext());
            instance.fetchToken(null);
        }
        return instance;
    }

    public void addListener(AccountListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    /**
     * Drops the token the server refused and fetches the account's token again, waiting for it.
     * Returns true when AppModel now holds another token, so the refused request may be sent
     * again. Must not run on the main thread.
     */
    public boolean refreshToken(String refused) {
        AsyncTask<Object, Object, Object> task = fetchToken(refused);
        if (task == null) {
            return false;
        }
        try {
            task.get();
        } catch (Exception e) {
            Logger.error("InviAccountManager", e);
            return false;
        }
        return AppModel.token != null && !AppModel.token.equals(refused);
    }

    /** Fetches the account's token in the background, after invalidating the given one. */
    private AsyncTask<Object, Object, Object> fetchToken(String invalidate) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            Logger.debug("InviAccountManager", "No account to update");
            return null;
        }
        account = accounts[0];
        if (invalidate != null) {
            AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, invalidate);
        }
        return new AccountTokenTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void notifyAccountUpdated(String accountName) {
        for (AccountListener listener : listeners) {
            listener.onAccountUpdated(accountName);
        }
    }
}
