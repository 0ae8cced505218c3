package com.gallerex.messenger.service;

import com.gallerex.messenger.ChatPair;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.media.ContentType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreviewUploadTest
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

    static byte[] read(String url) throws Exception
    {
        try (InputStream in = new URL(url).openStream())
        {
            return in.readAllBytes();
        }
    }

    @Test
    public void aVideoForSomeoneWithoutTheAppGoesAsALinkToAPageThatPlaysIt() throws Exception
    {
        ChatPair pair = new ChatPair();
        pair.signIn(pair.a);
        byte[] movie = "not really a movie".getBytes(StandardCharsets.UTF_8);
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), movie);
        MessageDescriptor video = MessageFactory.newVideoMessage(clip.getPath(), null, null, "+15550009999", ContentType.VIDEO_MP4, null);

        String sms = InviService.buildOutgoingSms(pair.service, video).getText();
        Matcher link = Pattern.compile("Sent you a video: (https://on\\.quillo\\.example/p/\\w+)").matcher(sms);
        assertTrue(sms, link.matches());
        String page = new String(read(link.group(1)), StandardCharsets.UTF_8);
        Matcher source = Pattern.compile("<video src=\"([^\"]+)\"").matcher(page);
        assertTrue(page, source.find());
        assertArrayEquals(movie, read(source.group(1).replace("&amp;", "&")));

        clip.delete();
        assertNull(InviService.uploadPreview(clip, ContentType.VIDEO_MP4, "+15550009999"));
    }
}
