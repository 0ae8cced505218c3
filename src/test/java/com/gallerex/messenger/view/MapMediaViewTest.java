package com.gallerex.messenger.view;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.gallerex.messenger.ChatPair;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.model.previews.MapPreview;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor.PreviewType;
import com.gallerex.messenger.utils.media.ContentType;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapMediaViewTest
{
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

    static PreviewDescriptor newestPreview(MainNavigationActivity chat)
    {
        List<Object> rows = ChatPair.rows(chat);
        return (PreviewDescriptor) rows.get(rows.size() - 1);
    }

    static Bitmap snapshot(MapMediaView page)
    {
        Bitmap[] taken = new Bitmap[1];
        page.mapFragment.getMap().snapshot(bitmap -> taken[0] = bitmap);
        return taken[0];
    }

    @Test
    public void aLongPressOnTheMapSendsTheLocationWithTheMapsSnapshotAndBSeesItMarked() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        here.setAccuracy(5f);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ChatPair pair = new ChatPair();
        pair.signIn(pair.a);
        MainNavigationActivity aChat = pair.openChat(pair.b);
        aChat.chatInput.openMedia(19);
        pair.idle(1);
        View map = aChat.chatInput.getCurrentPage().getView();
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 3f, map.getHeight() / 3f, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, map.getWidth() / 3f, map.getHeight() / 3f, 0));
        pair.untilSent(aChat);

        PreviewDescriptor sent = newestPreview(aChat);
        assertEquals(PreviewType.MAP, sent.getType());
        assertEquals(ContentType.LOCATION, sent.getMessage().getMimeType());
        JSONObject location = new JSONObject(sent.getMessage().getText());
        assertEquals(48.8584, location.getDouble("latitude"), 1e-6);
        assertEquals(2.2945, location.getDouble("longitude"), 1e-6);
        Bitmap shown = BitmapFactory.decodeFile(Uri.parse(sent.getImageFileName()).getPath());
        assertEquals(map.getWidth(), shown.getWidth());
        assertEquals(Color.rgb(66, 133, 244), shown.getPixel(map.getWidth() / 2, map.getHeight() / 2));
        assertTrue(ChatPair.lastRowView(aChat) instanceof MapPreview);
        ChatPair.screenshot(aChat, "map-sent");
        aChat.chatInput.closeDetails();
        pair.idle(2);
        ChatPair.screenshot(aChat, "map-sent2");

        MainNavigationActivity bChat = pair.receiveAs(pair.b, pair.a);
        assertEquals(PreviewType.MAP, newestPreview(bChat).getType());
        ((ListView) bChat.findViewById(R.id.chat_list)).performItemClick(null, ChatPair.rows(bChat).size() - 1, 0);
        pair.idle(1);
        MapMessageView opened = (MapMessageView) bChat.chatInput.getCurrentPage();
        Bitmap marked = snapshot(opened);
        assertEquals(Color.rgb(219, 68, 55), marked.getPixel(marked.getWidth() / 2, marked.getHeight() / 2));
    }
}
