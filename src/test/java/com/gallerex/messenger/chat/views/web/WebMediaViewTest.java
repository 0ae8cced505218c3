package com.gallerex.messenger.chat.views.web;

import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.gallerex.messenger.ChatPair;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor.PreviewType;
import com.gallerex.messenger.utils.media.ContentType;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebMediaViewTest
{
    static final String ARTICLE = "http://web.example/articles/lighthouse.html";

    ChatPair pair;
    MainNavigationActivity aChat;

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

    @Before
    public void openChat() throws Exception
    {
        pair = new ChatPair();
        pair.signIn(pair.a);
        aChat = pair.openChat(pair.b);
    }

    /** The web panel of this media type opened in the chat, its page loaded. */
    static WebView openPanel(ChatPair pair, MainNavigationActivity chat, int type)
    {
        chat.chatInput.openMedia(type);
        pair.idle(1);
        return webView(chat);
    }

    static WebView webView(MainNavigationActivity chat)
    {
        return ((WebMediaView) chat.chatInput.getCurrentPage()).webFragment.webView;
    }

    /** The browser engine's part: the page at this address has loaded. */
    static void pageLoads(WebView view, String url)
    {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
    }

    static void longPress(ChatPair pair, WebView view)
    {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 40, 40, 0));
        pair.idle(4);
    }

    /** B's chat with A, its newest row tapped. */
    MainNavigationActivity bOpensTheNewestRow()
    {
        MainNavigationActivity bChat = pair.receiveAs(pair.b, pair.a);
        ((ListView) bChat.findViewById(R.id.chat_list)).performItemClick(null, ChatPair.rows(bChat).size() - 1, 0);
        pair.idle(1);
        return bChat;
    }

    static PreviewDescriptor newestPreview(MainNavigationActivity chat)
    {
        List<Object> rows = ChatPair.rows(chat);
        return (PreviewDescriptor) rows.get(rows.size() - 1);
    }

    @Test
    public void theWebPanelLoadsATypedAddressSharesItAndBOpensItInThePanel()
    {
        WebView view = openPanel(pair, aChat, 11);
        EditText address = (EditText) aChat.chatInput.getCurrentPage().getView().findViewById(R.id.url_text_box);
        address.setText("web.example/articles/lighthouse.html");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(ARTICLE, shadowOf(view).getLastLoadedUrl());
        pageLoads(view, ARTICLE);

        longPress(pair, view);
        PreviewDescriptor shared = newestPreview(aChat);
        assertEquals(PreviewType.WEB_PAGE, shared.getType());
        assertEquals(ARTICLE, shared.getMessage().getText());
        assertEquals(ContentType.URL, shared.getMessage().getMimeType());

        MainNavigationActivity bChat = bOpensTheNewestRow();
        assertTrue(bChat.chatInput.getCurrentPage() instanceof WebMessageMediaView);
        assertEquals(ARTICLE, shadowOf(webView(bChat)).getLastLoadedUrl());
    }

    @Test
    public void aLinkToAnAppThatIsNotInstalledDoesNothing()
    {
        WebView view = openPanel(pair, aChat, 11);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "nosuchapp://open/1"));
        assertNull(shadowOf(aChat).getNextStartedActivity());
    }

    @Test
    public void beforeApi17PagesGetNoBridge()
    {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try
        {
            WebView view = openPanel(pair, aChat, 11);
            assertNull(shadowOf(view).getJavascriptInterface("jsBridge"));
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void the2048PanelSharesItsStateAndBReplaysIt() throws Exception
    {
        String page;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("2048/index.html"))
        {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page.contains("jsBridge.keepString(JSON.stringify(state))"));
        assertTrue(page.contains("function resetFromInviSharedContent(obj)"));

        WebView view = openPanel(pair, aChat, 15);
        String gameUrl = RuntimeEnvironment.getApplication().getString(R.string.game_2048_url);
        assertEquals(gameUrl, shadowOf(view).getLastLoadedUrl());
        pageLoads(view, gameUrl);
        String state = "{\"grid\":[[2,4,0,0],[0,0,0,0],[0,0,8,0],[0,0,0,2]],\"score\":12}";
        ((WebMediaView.InviWebFragment.JsBridge) shadowOf(view).getJavascriptInterface("jsBridge")).keepString(state);

        longPress(pair, view);
        MessageDescriptor shared = newestPreview(aChat).getMessage();
        assertEquals(ContentType.GAME, shared.getMimeType());
        assertEquals(state, shared.getText());

        MainNavigationActivity bChat = bOpensTheNewestRow();
        assertTrue(bChat.chatInput.getCurrentPage() instanceof Game2048MediaView);
        pageLoads(webView(bChat), gameUrl);
        assertEquals("javascript:resetFromInviSharedContent(JSON.parse(\"" + state.replace("\"", "\\\"") + "\"))",
                shadowOf(webView(bChat)).getLastLoadedUrl());
    }
}
