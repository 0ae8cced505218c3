package com.gallerex.messenger.chat.model.previews.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor.PreviewType;
import com.gallerex.messenger.utils.media.ContentType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewLogicTest
{
    static final String ARTICLE = "http://web.example/articles/lighthouse.html";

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

    /** The previews a message of this text and type gets, generated. */
    static PreviewDescriptor generated(String text, ContentType type) throws Exception
    {
        MessageDescriptor message = MessageFactory.newTextMessage(null, text, "101");
        message.setMimeType(type);
        message.createPreviews();
        PreviewDescriptor preview = message.getPreviews()[0];
        PreviewLogic.apply(preview);
        return preview;
    }

    static Bitmap picture(PreviewDescriptor preview)
    {
        return BitmapFactory.decodeFile(Uri.parse(preview.getImageFileName()).getPath());
    }

    @Test
    public void aLinkInATextGetsTheTitleDescriptionAndPictureOfTheServedPage() throws Exception
    {
        PreviewDescriptor preview = generated("read this: " + ARTICLE, null);

        assertEquals(PreviewType.WEB_PAGE, preview.getType());
        assertTrue(preview.isGenerated());
        assertEquals("The last lighthouse keepers", preview.getString("title"));
        assertEquals("How three keepers still run the north light & its lamp.", preview.getString("description"));
        assertEquals("web.example", preview.getString("domain"));
        assertEquals("http://web.example/favicon.png", preview.getString("faviconUrl"));
        assertEquals(640, picture(preview).getWidth());
    }

    @Test
    public void eachSiteKindSharedFromThePanelIsRecognisedAndMadeByItsLogic() throws Exception
    {
        ContentType[] kinds = {ContentType.FACEBOOK, ContentType.TWITTER, ContentType.TUMBLR, ContentType.BUZZFEED,
                ContentType.NINEGAG, ContentType.REDDIT, ContentType.NYTIMES, ContentType.WSJ};
        for (ContentType kind : kinds)
        {
            PreviewDescriptor preview = generated(ARTICLE, kind);
            assertEquals(kind.name(), preview.getType().name());
            assertEquals("The last lighthouse keepers", preview.getString("title"));
        }
    }

    @Test
    public void aPageWithoutPictureHasItsTitleDrawnAndAMissingPageTheErrorPicture() throws Exception
    {
        PreviewDescriptor plain = generated("http://web.example/notes/plain.html", null);
        assertEquals("Plain notes", plain.getString("title"));
        assertNull(plain.getString("backgroundImageUrl"));
        assertTrue(picture(plain).getWidth() > 0);

        PreviewDescriptor missing = generated("http://web.example/gone.html", null);
        assertNull(missing.getString("title"));
        assertTrue(picture(missing).getWidth() > 0);
    }
}
