/*
 * Fetches the account's auth token on a background task, stores the token and the user id in
 * AppModel's static fields, then tells the registry the account was updated, passing the account
 * name. If any of the four caught exceptions is thrown, it is logged, and both the store and the
 * notification are skipped.
 */
package com.gallerex.messenger.utils;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.utils.CancellableTask;

import java.io.IOException;

final class AccountTokenTask extends CancellableTask {
    final AccountRegistry registry;

    AccountTokenTask(final AccountRegistry accountRegistry) {
        super();
        registry = accountRegistry;
    }

    @Override
    protected final Object doInBackground() {
        return updateAccount();
    }

    private Void updateAccount() {
        try {
            Logger.debug("InviAccountManager", "Updating invi account info");
            // blockingGetAuthToken waits for the authenticator's answer, which is why this runs in
            // doInBackground; with false, no notification is posted if the authenticator needs
            // user input.
            String token = AccountManager.get(registry.context).blockingGetAuthToken(registry.account, "com.gallerex.messenger.account", false);
            String username = registry.account.name;
            // AppModel.username comes from Settings.userId; the account name is what is passed
            // to the listeners below.
            AppModel.username = Settings.userId.get();
            AppModel.token = token;

            // Runs only after both static fields are set, so listeners see the new token.
            registry.notifyAccountUpdated(username);
        } catch (OperationCanceledException e) {
            Logger.error("InviAccountManager", e);
        } catch (AuthenticatorException e) {
            Logger.error("InviAccountManager", e);
        } catch (IOException e) {
            Logger.error("InviAccountManager", e);
        } catch (IllegalArgumentException e) {
            Logger.error("InviAccountManager", e);
        }
        return null;
    }
}
