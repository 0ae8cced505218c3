package com.gallerex.messenger.chat.model.previews;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.TextView;

import com.gallerex.messenger.ChatPair;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPagePreviewTest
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

    /** The chat's last row is the page's preview: its title and host, its picture made. */
    static void assertPagePreview(MainNavigationActivity chat)
    {
        List<Object> rows = ChatPair.rows(chat);
        PreviewDescriptor preview = (PreviewDescriptor) rows.get(rows.size() - 1);
        assertTrue(preview.isGenerated());
        assertEquals("How three keepers still run the north light & its lamp.", preview.getString("description"));
        WebPagePreview view = (WebPagePreview) ChatPair.lastRowView(chat);
        assertEquals("The last lighthouse keepers", ((TextView) view.findViewById(R.id.summary)).getText().toString());
        assertEquals("web.example", ((TextView) view.findViewById(R.id.link)).getText().toString());
    }

    /** A sends B a text with the lighthouse page's link; A's chat then shows its preview. */
    private static MainNavigationActivity sendLink(ChatPair pair, String text) throws Exception
    {
        pair.signIn(pair.a);
        MainNavigationActivity aChat = pair.openChat(pair.b);
        ((TextView) aChat.findViewById(R.id.message_input)).setText(text);
        aChat.findViewById(R.id.send_button).performClick();
        pair.idle(4);
        assertPagePreview(aChat);
        return aChat;
    }

    @Test
    public void aLinkSentInATextShowsThePreviewOfItsPageOnBothSides() throws Exception
    {
        ChatPair pair = new ChatPair();
        MainNavigationActivity aChat = sendLink(pair, "read this http://web.example/articles/lighthouse.html");

        MainNavigationActivity bChat = pair.receiveAs(pair.b, pair.a);
        pair.idle(2);
        assertPagePreview(bChat);
        ChatPair.screenshot(bChat, "link-preview-received");
    }

    @Test
    public void aRecycledPreviewBoundToALinkNotReadYetKeepsNothingOfTheLastOne() throws Exception
    {
        ChatPair pair = new ChatPair();
        MainNavigationActivity aChat = sendLink(pair, "http://web.example/articles/lighthouse.html");

        WebPagePreview view = (WebPagePreview) ChatPair.lastRowView(aChat);
        MessageDescriptor next = MessageFactory.newTextMessage(null, "http://web.example/notes/unread.html", pair.b.id);
        next.createPreviews();
        view.bind(next.getPreviews()[0], 0, null);
        assertEquals("", ((TextView) view.findViewById(R.id.summary)).getText().toString());
        assertNull(view.imageView.getTag());
        assertTrue(view.imageView.getDrawable() instanceof ColorDrawable);
    }

    @Test
    public void aPanoramaPreviewIsCutAtItsSidesNotSqueezed() throws Exception
    {
        // 640x90, wider than 16:9: blue in its left quarter, green in the rest.
        Bitmap panorama = Bitmap.createBitmap(640, 90, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(panorama);
        canvas.drawColor(Color.GREEN);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(0, 0, 160, 90, blue);
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "panorama.png");
        File preview = new File(RuntimeEnvironment.getApplication().getCacheDir(), "panorama-preview.png");
        try (FileOutputStream out = new FileOutputStream(source))
        {
            panorama.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(PreviewMaker.getInstance().createPreview(Uri.fromFile(source).toString(), preview));
        Bitmap made = BitmapFactory.decodeFile(preview.getPath());
        int left = made.getPixel(1, made.getHeight() / 2);
        assertTrue(Color.green(left) > 200 && Color.blue(left) < 50);
    }
}
