package com.gallerex.messenger.service;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.model.Settings;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A user of the replacement server, registered and acting through plain signed HTTP requests, as
 * another device would; signIn() makes it the app's own account, as registration leaves it.
 */
public final class ServerUser
{
    public final String id;
    public final String phone;
    final String token;

    private ServerUser(String id, String phone, String token)
    {
        this.id = id;
        this.phone = phone;
        this.token = token;
    }

    public static ServerUser register(String phone, String firstName, String lastName) throws Exception
    {
        JSONObject account = new JSONObject().put("phoneNumber", phone).put("firstName", firstName).put("lastName", lastName);
        call(null, "POST", "https://account-api.example/v3/account", account.toString());
        List<String> sms = server.ReplacementServer.heldSms(phone);
        String code = sms.get(sms.size() - 1).replaceAll("\\D", "");
        JSONObject reply = new JSONObject(call(null, "POST", "https://account-api.example/v3/account/confirmation",
                new JSONObject().put("phoneNumber", phone).put("code", code).toString()));
        return new ServerUser(reply.getString("userId"), phone, reply.getString("token"));
    }

    /** The account and its token in the account manager and the user id in the settings. */
    public ServerUser signIn()
    {
        Account account = new Account(id, "com.gallerex.messenger.account");
        AccountManager.get(InviApplication.getInstance()).addAccountExplicitly(account, null, null);
        AccountManager.get(InviApplication.getInstance()).setAuthToken(account, "com.gallerex.messenger.account", token);
        Settings.userId.set(id);
        return this;
    }

    /** A signed request; the reply's body, or an exception for a status of 400 or more. */
    public String call(String method, String url, String body) throws Exception
    {
        return call(this, method, url, body);
    }

    private static String call(ServerUser user, String method, String url, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        String type = body == null ? "" : "application/json";
        if (body != null)
        {
            connection.setRequestProperty("Content-Type", type);
        }
        if (user != null)
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(user.token.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signed = method + "\n" + type + "\n" + new URL(url).getPath();
            connection.setRequestProperty("Authorization", user.id + ":"
                    + Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))));
        }
        if (body != null)
        {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        if (status >= 400)
        {
            throw new IllegalStateException(method + " " + url + " -> " + status);
        }
        try (InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Uploads a picture as this user's chat photo (profile picture): ticket, PUT, confirmation. */
    public void changeChatPhoto(byte[] jpeg) throws Exception
    {
        String upload = new JSONObject(call("GET", "https://account-api.example/v3/account/chatPhoto", null)).getString("url");
        HttpURLConnection put = (HttpURLConnection) new URL(upload).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("Content-Type", "image/jpeg");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream())
        {
            out.write(jpeg);
        }
        if (put.getResponseCode() != 200)
        {
            throw new IllegalStateException("upload -> " + put.getResponseCode());
        }
        call("PUT", "https://account-api.example/v3/account/chatPhoto", "{}");
    }
}
