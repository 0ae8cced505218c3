package com.gallerex.messenger.comm;

import android.os.Looper;
import android.util.Base64;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.utils.tasks.TaskQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerHttpRequestTest
{
    RequestFactory api;
    String[] ann;
    String[] bea;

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

    /** Registers a phone with the account API as the app does; gives {userId, token}. */
    String[] register(String phone, String name) throws Exception
    {
        assertTrue(api.post("https://account-api.example/v3/account", "{\"phoneNumber\":\"" + phone + "\",\"firstName\":\"" + name + "\"}").execute());
        List<String> sms = server.ReplacementServer.heldSms(phone);
        String code = sms.get(sms.size() - 1).replaceAll("\\D", "");
        PostRequest confirm = api.post("https://account-api.example/v3/account/confirmation", "{\"phoneNumber\":\"" + phone + "\",\"code\":\"" + code + "\"}");
        assertTrue(confirm.execute());
        JSONObject account = new JSONObject(confirm.getResponseText());
        return new String[] {account.getString("userId"), account.getString("token")};
    }

    static void signIn(String[] user)
    {
        AppModel.username = user[0];
        AppModel.token = user[1];
    }

    @Before
    public void users() throws Exception
    {
        server.ReplacementServer.reset();
        // no account on this device: a refused token has nothing to be refreshed from
        org.robolectric.util.ReflectionHelpers.setStaticField(com.gallerex.messenger.utils.AccountRegistry.class, "instance", null);
        api = InviApplication.getInstance().requestFactory;
        ann = register("+15550000001", "Ann");
        bea = register("+15550000002", "Bea");
        signIn(ann);
    }

    @Test
    public void signedGetPostPutAndDeleteAreServedAndTheirRepliesRead() throws Exception
    {
        ServerHttpRequest get = api.get("https://contacts-api.example/v3/users/" + bea[0]).useDefaultCredentials();
        assertTrue(get.execute());
        assertEquals(200, get.statusCode);
        assertEquals("Bea", new JSONObject(get.getResponseText()).getString("firstName"));

        ServerHttpRequest post = api.post("https://groups-api.messenger.example/v3/groups", "{\"name\":\"Trip\",\"members\":[" + bea[0] + "]}").useDefaultCredentials();
        assertTrue(post.execute());
        String group = new JSONObject(post.getResponseText()).getString("groupId");

        ServerHttpRequest put = api.put("https://groups-api.messenger.example/v3/groups/" + group, "{\"name\":\"Trip 2\"}").useDefaultCredentials();
        assertTrue(put.execute());
        assertEquals("Trip 2", new JSONObject(put.getResponseText()).getString("name"));

        ServerHttpRequest delete = api.delete("https://groups-api.messenger.example/v3/groups/" + group).useDefaultCredentials();
        assertTrue(delete.execute());
        assertEquals(200, delete.statusCode);
    }

    @Test
    public void aRequestSignedWithAWrongTokenIsRefused() throws Exception
    {
        ServerHttpRequest get = api.get("https://contacts-api.example/v3/users/" + bea[0]).setCredentials("not-the-token", ann[0]);
        assertTrue(get.execute());
        assertEquals(401, get.statusCode);
    }

    @Test
    public void aMessageAnnPostsWaitsInBeasEventsUntilBeaDeletesThem() throws Exception
    {
        ServerHttpRequest post = api.post("https://messages-api.example/v3/users/" + bea[0] + "/messages", "{\"content\":\"hello Bea\"}");
        post.setBaseUrl("https://messages-api.example");
        post.useDefaultCredentials().execute();
        assertEquals(200, post.statusCode);

        signIn(bea);
        JSONArray events = events();
        assertEquals(1, events.length());
        assertEquals("NewMessage", events.getJSONObject(0).getString("type"));
        JSONObject content = new JSONObject(new String(Base64.decode(events.getJSONObject(0).getString("content"), Base64.DEFAULT), "UTF-8"));
        assertEquals("hello Bea", content.getString("content"));
        assertEquals(ann[0], content.getString("by"));

        DeleteRequest delete = api.delete("https://events-api.parlo.example/v3/events");
        delete.setBaseUrl("https://events-api.parlo.example");
        delete.useDefaultCredentials().execute();
        assertEquals(200, delete.statusCode);
        assertEquals(0, events().length());
    }

    JSONArray events() throws Exception
    {
        GetRequest get = api.get("https://events-api.parlo.example/v3/events");
        get.setBaseUrl("https://events-api.parlo.example");
        get.useDefaultCredentials().execute();
        assertEquals(200, get.statusCode);
        return new JSONArray(get.getResponseText());
    }

    @Test
    public void aFileIsSignedByItsDigestUploadedAndThenFound() throws Exception
    {
        File photo = File.createTempFile("photo", ".jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), bytes);
        GetRequest ticket = api.get("https://account-api.example/v3/account/chatPhoto?md5=%s");
        ticket.saveToFile(photo);
        ticket.setBaseUrl("https://account-api.example");
        ticket.useDefaultCredentials().execute();
        assertEquals(200, ticket.statusCode);

        PutFileRequest upload = api.upload(new JSONObject(ticket.getResponseText()).getString("url"), "image/jpeg", photo);
        upload.execute();
        assertEquals(200, upload.statusCode);
        ServerHttpRequest confirm = api.put("https://account-api.example/v3/account/chatPhoto", null).useDefaultCredentials();
        confirm.execute();
        assertEquals(200, confirm.statusCode);

        HeadRequest head = api.head("http://pics.gallerex.com/users/" + ann[0]);
        head.execute();
        assertEquals(200, head.statusCode);
        GetRequest picture = api.get("http://pics.gallerex.com/users/" + ann[0]);
        picture.binaryResponse = true;
        picture.execute();
        assertArrayEquals(bytes, picture.getResponseBytes());
    }

    @Test
    public void anUploadWhoseFileIsGoneWhenItRunsFailsAndSendsNothing() throws Exception
    {
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        GetRequest ticket = api.get("https://account-api.example/v3/account/chatPhoto?md5=%s");
        ticket.saveToFile(photo);
        ticket.setBaseUrl("https://account-api.example");
        ticket.useDefaultCredentials().execute();

        PutFileRequest upload = api.upload(new JSONObject(ticket.getResponseText()).getString("url"), "image/jpeg", photo);
        photo.delete();
        assertFalse(upload.execute());
        assertEquals(-1, upload.statusCode);
    }

    @Test
    public void aServerRequestTaskRunsInTheBackgroundAndReportsOnTheMainThread() throws Exception
    {
        final List<String> results = new ArrayList<>();
        class UserLookup extends ServerRequestTask
        {
            final String host;
            final String token;

            UserLookup(String host, String token)
            {
                this.host = host;
                this.token = token;
            }

            @Override
            protected ServerHttpRequest createRequest(RequestFactory factory)
            {
                assertNotEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
                return factory.get("https://" + host + "/v3/users/" + bea[0]).setCredentials(token, ann[0]);
            }

            @Override
            public void onSuccess(String response, int code)
            {
                results.add(code + " " + response.contains("Bea") + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onError(String errorText, int code)
            {
                results.add(code + " error " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        }
        List<UserLookup> tasks = List.of(new UserLookup("contacts-api.example", ann[1]),
                new UserLookup("contacts-api.example", "wrong"), new UserLookup("unreachable.example", ann[1]));
        for (UserLookup task : tasks)
        {
            TaskQueue.getInstance().enqueue(task);
        }
        for (UserLookup task : tasks)
        {
            task.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("200 true true", "401 error true", "-1 error true"), results);
    }
}
