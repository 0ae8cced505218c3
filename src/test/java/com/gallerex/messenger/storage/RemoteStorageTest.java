package com.gallerex.messenger.storage;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.gallerex.messenger.ChatPair;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.avatar.UriHelper;
import com.gallerex.messenger.utils.media.ContentType;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteStorageTest
{
    static final String COVER = "https://account-api.example/v3/account/coverPhoto";

    ChatPair pair;
    File photo;
    byte[] bytes;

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
    public void photo() throws Exception
    {
        pair = new ChatPair();
        pair.signIn(pair.a);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bytes = Files.readAllBytes(photo.toPath());
    }

    String coverOf(ChatPair.User user)
    {
        return "http://covers.gallerex.com/users/" + user.id;
    }

    @Test
    public void aCoverPhotoUploadedThroughTheServiceIsDownloadedByThePeer() throws Exception
    {
        InviService.startPhotoUpload(RuntimeEnvironment.getApplication(), COVER, "https://account-api.example", photo, true, true);
        pair.until(() -> !photo.exists());
        assertFalse(photo.exists());

        pair.signIn(pair.b);
        Bitmap cover = RemoteStorage.getInstance().getBitmap(coverOf(pair.a), 0);
        assertEquals(1080, cover.getWidth());
        assertEquals(720, cover.getHeight());
        assertEquals(Color.GREEN, cover.getPixel(540, 360));
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "copy.png");
        assertTrue(RemoteStorage.getInstance().saveToFile(coverOf(pair.a), copy));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEquals(Color.GREEN, UriHelper.getInstance().loadBitmap(coverOf(pair.a)).getPixel(150, 100));
    }

    @Test
    public void aFileResolvedFromAUriThatCannotBeDownloadedIsNone() throws Exception
    {
        File picture = UriHelper.getInstance().resolveFile("http://web.example/images/lighthouse.png", ContentType.IMAGE_PNG);
        assertTrue(picture.length() > 0);
        assertNull(UriHelper.getInstance().resolveFile("http://web.example/gone.png", ContentType.IMAGE_PNG));
        assertNull(UriHelper.getInstance().resolveFile("invi://photos/none", ContentType.IMAGE_PNG));
    }

    @Test
    public void anUploadTheServerRefusesFailsPublishesNothingAndKeepsTheFileUnlessAskedNotTo()
    {
        AppModel.token = "not-the-token";
        assertFalse(RemoteStorage.getInstance().putObject(COVER, "image/png", photo, "https://account-api.example", false).success);
        assertTrue(photo.exists());
        assertFalse(RemoteStorage.getInstance().putObject(COVER, "image/png", photo, "https://account-api.example", true).success);
        assertFalse(photo.exists());

        pair.signIn(pair.b);
        assertNull(RemoteStorage.getInstance().getBitmap(coverOf(pair.a), 0));
        assertFalse(RemoteStorage.getInstance().saveToFile(coverOf(pair.a), new File(RuntimeEnvironment.getApplication().getCacheDir(), "none")));
    }
}
