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
 * AppModel: once when first asked for, and again through {@link #refreshToken()} when the server
 * refuses the stored one. Listeners hear of each fetched token.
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
            instance.fetchToken(false);
        }
        return instance;
    }

    public void addListener(AccountListener listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Drops the stored token and fetches a new one in the background. Does nothing without an
     * account.
     */
    public void refreshToken() {
        fetchToken(true);
    }

    private void fetchToken(boolean invalidate) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            Logger.debug("InviAccountManager", "No account to update");
            return;
        }
        account = accounts[0];
        if (invalidate && AppModel.token != null) {
            AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, AppModel.token);
        }
        new AccountTokenTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void notifyAccountUpdated(String accountName) {
        for (AccountListener listener : listeners) {
            listener.onAccountUpdated(accountName);
        }
    }
}
