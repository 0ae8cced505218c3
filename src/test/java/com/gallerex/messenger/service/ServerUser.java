package com.gallerex.messenger.service;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.friends.contacts.Fixtures;
import com.gallerex.messenger.model.Settings;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A user of the replacement server, registered and acting through signed HTTP requests as another
 * device would; signIn() makes it the app's own account, as registration leaves it.
 */
public final class ServerUser
{
    public final String id;
    private final String token;

    private ServerUser(String id, String token)
    {
        this.id = id;
        this.token = token;
    }

    /** A new user, with a number of its own. */
    public static ServerUser register() throws Exception
    {
        String phone = String.format("+1555%07d", new java.util.Random().nextInt(10000000));
        String[] account = Fixtures.register(phone, "Sam", "");
        return new ServerUser(account[0], account[1]);
    }

    /** The account and its token in the account manager, the user id in the settings. */
    public ServerUser signIn()
    {
        Account account = new Account(id, "com.gallerex.messenger.account");
        AccountManager.get(InviApplication.getInstance()).addAccountExplicitly(account, null, null);
        AccountManager.get(InviApplication.getInstance()).setAuthToken(account, "com.gallerex.messenger.account", token);
        Settings.userId.set(id);
        return this;
    }

    /** A signed request with a JSON body (none when null); the reply's body. */
    public String call(String method, String url, String json) throws Exception
    {
        return call(this, method, url, json == null ? "" : "application/json", json == null ? null : json.getBytes());
    }

    private static String call(ServerUser user, String method, String url, String type, byte[] body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setReadTimeout(10000);
        if (user != null)
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(user.token.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] signed = (method + "\n" + type + "\n" + new URL(url).getPath()).getBytes(StandardCharsets.UTF_8);
            connection.setRequestProperty("Authorization", user.id + ":" + Base64.getEncoder().encodeToString(mac.doFinal(signed)));
        }
        if (body != null)
        {
            connection.setRequestProperty("Content-Type", type);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body);
            }
        }
        if (connection.getResponseCode() >= 400)
        {
            throw new IllegalStateException(method + " " + url + " -> " + connection.getResponseCode());
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A new chat photo (profile picture): an upload URL, the picture put there, the change confirmed. */
    public void changeChatPhoto(byte[] jpeg) throws Exception
    {
        String photo = "https://account-api.example/v3/account/chatPhoto";
        call(null, "PUT", new JSONObject(call("GET", photo, null)).getString("url"), "image/jpeg", jpeg);
        call("PUT", photo, "{}");
    }
}
