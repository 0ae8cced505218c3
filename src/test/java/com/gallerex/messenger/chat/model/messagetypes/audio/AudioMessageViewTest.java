package com.gallerex.messenger.chat.model.messagetypes.audio;

import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallerex.messenger.ChatPair;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.MessageSender;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.media.AudioPlayer;
import com.gallerex.messenger.utils.media.ContentType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioMessageViewTest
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
    public void anAudioMessageSentByBPlaysInlineAtAAndItsPositionMoves() throws Exception
    {
        // The device's decoder: every sound here lasts 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.mp3");
        Files.write(voice.toPath(), new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, 3});
        ShadowMediaMetadataRetriever.addMetadata(voice.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");

        ChatPair pair = new ChatPair();
        pair.signIn(pair.b);
        MainNavigationActivity bChat = pair.openChat(pair.a);
        ChatPair.chat(bChat).sendMessage(MessageFactory.newAudioMessage(voice.getPath(), null, -1, null, null));
        pair.idle(4);

        MainNavigationActivity aChat = pair.receiveAs(pair.a, pair.b);
        AudioMessageView row = (AudioMessageView) ChatPair.lastRowView(aChat);
        assertTrue(new File(row.filePath).length() > 0);
        row.findViewById(R.id.play_audio_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2050));

        SeekBar bar = (SeekBar) row.findViewById(R.id.seek_bar);
        assertEquals(5000, bar.getMax());
        assertEquals(2000, bar.getProgress(), 200);
        assertEquals("00:02", ((TextView) row.findViewById(R.id.media_time_indicator)).getText().toString());
        assertTrue(AudioPlayer.getInstance().isCurrentFile(row.filePath));

        row.findViewById(R.id.play_audio_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2000, bar.getProgress(), 200);
    }

    @Test
    public void a3gpRecordingIsAudioUnlessItHasAVideoTrack() throws Exception
    {
        File memo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "memo.3gp");
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.3gp");
        byte[] header = {0, 0, 0, 12, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'};
        Files.write(memo.toPath(), header);
        Files.write(clip.toPath(), header);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");

        assertEquals(ContentType.AUDIO_3GPP, ContentType.fromPath(memo.getPath()));
        assertEquals(ContentType.VIDEO_3GPP, ContentType.fromPath(clip.getPath()));
    }

    @Test
    public void aPausedAudioResumesItsOwnFileAfterAnotherOnePlayed() throws Exception
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ChatPair pair = new ChatPair();
        pair.signIn(pair.b);
        MainNavigationActivity bChat = pair.openChat(pair.a);
        for (String name : new String[] {"first.mp3", "second.mp3"})
        {
            File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            Files.write(voice.toPath(), new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, (byte) name.length()});
            ChatPair.chat(bChat).sendMessage(MessageFactory.newAudioMessage(voice.getPath(), null, -1, null, null));
            pair.idle(2);
        }

        MainNavigationActivity aChat = pair.receiveAs(pair.a, pair.b);
        ListView list = (ListView) aChat.findViewById(R.id.chat_list);
        AudioMessageView first = (AudioMessageView) list.getAdapter().getView(list.getCount() - 2, null, list);
        AudioMessageView second = (AudioMessageView) list.getAdapter().getView(list.getCount() - 1, null, list);
        first.findViewById(R.id.play_audio_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2050));
        first.findViewById(R.id.play_audio_button).performClick();
        second.findViewById(R.id.play_audio_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        first.findViewById(R.id.play_audio_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(AudioPlayer.getInstance().isCurrentFile(first.filePath));
        assertEquals(2000, AudioPlayer.getInstance().getPosition(), 200);
    }

    @Test
    public void anAudioMessageWhoseUploadFailsIsMarkedFailedWithoutARemoteFile() throws Exception
    {
        // The recording is gone from the device, so its upload gets no remote path.
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.mp3");
        ChatPair pair = new ChatPair();
        pair.signIn(pair.b);
        MainNavigationActivity bChat = pair.openChat(pair.a);
        MessageDescriptor audio = MessageFactory.newAudioMessage(gone.getPath(), null, -1, null, null);
        ChatPair.chat(bChat).sendMessage(audio);
        pair.until(() -> {
            MessageSender.wakeAll();
            return audio.getDeliveryStatus() == MessageDeliveryStatus.SEND_FAILED
                    || audio.getDeliveryStatus() == MessageDeliveryStatus.SENT;
        });
        assertEquals(MessageDeliveryStatus.SEND_FAILED, audio.getDeliveryStatus());
        assertNull(audio.asAudioMessage().getRemoteFilePath());
    }
}
