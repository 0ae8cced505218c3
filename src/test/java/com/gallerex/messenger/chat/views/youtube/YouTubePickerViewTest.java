package com.gallerex.messenger.chat.views.youtube;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallerex.messenger.ChatPair;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.model.previews.YouTubePreview;
import com.gallerex.messenger.contentproviders.youtube.YouTubeInterface;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.utils.media.ContentType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YouTubePickerViewTest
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

    static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void assertVideoPreview(MainNavigationActivity chat)
    {
        List<Object> rows = ChatPair.rows(chat);
        PreviewDescriptor preview = (PreviewDescriptor) rows.get(rows.size() - 1);
        assertEquals("Lh0useKeep1", preview.getMessage().getText());
        assertEquals(ContentType.YOUTUBE, preview.getMessage().getMimeType());
        assertEquals("http://img.youtube.com/vi/Lh0useKeep1/hqdefault.jpg", preview.getString("videoThumbnail"));
        View row = ChatPair.lastRowView(chat);
        assertTrue(row instanceof YouTubePreview);
        assertEquals("Lighthouse keepers at work", text(row, R.id.title));
    }

    @Test
    public void aSearchListsTheServedVideosAndAPickedOneIsSentWithItsPreview() throws Exception
    {
        ChatPair pair = new ChatPair();
        pair.signIn(pair.a);
        MainNavigationActivity aChat = pair.openChat(pair.b);
        aChat.chatInput.openMedia(10);
        pair.idle(1);
        View panel = aChat.chatInput.getCurrentPage().getView();
        EditText search = (EditText) panel.findViewById(R.id.youtube_search_box);
        search.setText("lighthouse");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = (ListView) panel.findViewById(R.id.youtube_results);
        pair.until(() -> results.getAdapter().getCount() > 0);
        assertEquals(2, results.getAdapter().getCount());
        View first = results.getAdapter().getView(0, null, results);
        assertEquals("Lighthouse keepers at work", text(first, R.id.title));
        assertEquals("Coast Stories", text(first, R.id.name));
        assertEquals("04:13", text(first, R.id.duration));
        assertEquals("125K views", text(first, R.id.views));

        results.performItemClick(first, 0, 0);
        pair.idle(4);
        assertVideoPreview(aChat);

        MainNavigationActivity bChat = pair.receiveAs(pair.b, pair.a);
        pair.idle(2);
        assertVideoPreview(bChat);
        ChatPair.screenshot(bChat, "youtube-received");
    }

    @Test
    public void aSearchReturnsNoMoreVideosThanAsked()
    {
        assertEquals(1, YouTubeInterface.getInstance().search("lighthouse", 1).size());
    }

    @Test
    public void aVideoIdThatMatchesNoVideoHasNoInfo()
    {
        assertNull(YouTubeInterface.getInstance().getVideoInfo("N0SuchVideo"));
    }
}
