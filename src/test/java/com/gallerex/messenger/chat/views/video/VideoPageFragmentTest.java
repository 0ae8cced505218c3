package com.gallerex.messenger.chat.views.video;

import android.widget.ListView;
import android.widget.VideoView;

import com.gallerex.messenger.ChatPair;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.media.ContentType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPageFragmentTest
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

    @Test
    public void aVideoMessageFromBDownloadsAndPlaysInThePanelAtA() throws Exception
    {
        byte[] movie = new byte[4096];
        Arrays.fill(movie, (byte) 7);
        File recorded = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(recorded.toPath(), movie);

        ChatPair pair = new ChatPair();
        pair.signIn(pair.b);
        MainNavigationActivity bChat = pair.openChat(pair.a);
        ChatPair.chat(bChat).sendMessage(MessageFactory.newVideoMessage(recorded.getPath(), null, null, null, ContentType.VIDEO_MP4, null));
        pair.untilSent(bChat);

        MainNavigationActivity aChat = pair.receiveAs(pair.a, pair.b);
        List<Object> rows = ChatPair.rows(aChat);
        MessageDescriptor video = (MessageDescriptor) rows.get(rows.size() - 1);
        String local = video.asVideoMessage().getFilePath();
        assertArrayEquals(movie, Files.readAllBytes(new File(local).toPath()));

        ((ListView) aChat.findViewById(R.id.chat_list)).performItemClick(null, rows.size() - 1, 0);
        pair.idle(1);
        assertTrue(aChat.chatInput.getCurrentPage() instanceof VideoPlayerView);
        VideoView player = (VideoView) aChat.chatInput.getCurrentPage().getView().findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(player);
        assertEquals("file://" + local, shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        aChat.chatInput.getCurrentPage().getView().performClick();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
    }
}
