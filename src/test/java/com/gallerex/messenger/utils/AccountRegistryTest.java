package com.gallerex.messenger.utils;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.comm.ServerHttpRequest;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.Settings;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountRegistryTest
{
    private static final String TYPE = "com.gallerex.messenger.account";
    private static final String PHONE = "+15550002222";

    private String token;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server.ReplacementServer.start();
    }

    @AfterClass
    public static void stopServer()
    {
        server.ReplacementServer.stop();
    }

    /** An account registered with the server, stored as registration stores it; AppModel holds a stale token. */
    @Before
    public void registeredAccount() throws Exception
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(AccountRegistry.class, "instance", null);
        InviApplication.getInstance().requestFactory.post("https://account-api.example/v3/account",
                "{\"phoneNumber\":\"" + PHONE + "\"}").execute();
        List<String> sms = server.ReplacementServer.heldSms(PHONE);
        ServerHttpRequest confirm = InviApplication.getInstance().requestFactory.post("https://account-api.example/v3/account/confirmation",
                "{\"phoneNumber\":\"" + PHONE + "\",\"code\":\"" + sms.get(sms.size() - 1).replaceAll("\\D", "") + "\"}");
        confirm.execute();
        JSONObject account = new JSONObject(confirm.getResponseText());
        token = account.getString("token");
        Account stored = new Account(account.getString("userId"), TYPE);
        AccountManager.get(InviApplication.getContext()).addAccountExplicitly(stored, null, null);
        AccountManager.get(InviApplication.getContext()).setAuthToken(stored, TYPE, token);
        Settings.userId.set(stored.name);
        AppModel.username = stored.name;
        AppModel.token = "stale";
    }

    private static ServerHttpRequest lookUpOwnNumber() throws Exception
    {
        ServerHttpRequest request = InviApplication.getInstance().requestFactory.post("https://contacts-api.example/v3/contacts",
                "{\"phoneNumber\":\"" + PHONE + "\"}").useDefaultCredentials();
        request.execute();
        return request;
    }

    @Test
    public void aRefusedTokenIsFetchedAgainAndTheRequestGoesThrough() throws Exception
    {
        assertEquals(200, lookUpOwnNumber().statusCode);
        assertEquals(token, AppModel.token);
    }

    @Test
    public void whenTheAccountsOwnTokenIsRefusedTheRefusalStands() throws Exception
    {
        AccountManager.get(InviApplication.getContext()).setAuthToken(
                AccountManager.get(InviApplication.getContext()).getAccountsByType(TYPE)[0], TYPE, "stale");
        AppModel.token = "stale";
        assertEquals(401, lookUpOwnNumber().statusCode);
        assertNull(AppModel.token);
    }
}
