package com.gallerex.messenger.chat.views.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.gallerex.messenger.ChatPair;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.model.messagetypes.picture.PictureMessageView;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.utils.BitmapUtils;
import com.gallerex.messenger.view.widgets.ImageExplorerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryMediaViewTest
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
    public void aPickedPictureIsSentAndOpensZoomableAndPannable() throws Exception
    {
        ChatPair pair = new ChatPair();
        pair.signIn(pair.a);
        MainNavigationActivity main = pair.openChat(pair.b);
        main.chatInput.openMedia(6);
        pair.idle(1);

        Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://photos.example/picked/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));

        main.chatInput.getCurrentPage().getView().findViewById(R.id.gallery_pick_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        pair.idle(1);
        assertTrue(main.chatInput.getCurrentPage() instanceof ImagePreviewView);

        ChatPair.chat(main).getView().findViewById(R.id.send_button).performClick();
        pair.untilSent(main);
        List<Object> rows = ChatPair.rows(main);
        MessageDescriptor sent = (MessageDescriptor) rows.get(rows.size() - 1);
        assertEquals(MessageDeliveryStatus.SENT, sent.getDeliveryStatus());
        assertNotNull(sent.asPictureMessage().getImageRemoteUri());

        ListView list = (ListView) main.findViewById(R.id.chat_list);
        assertTrue(ChatPair.lastRowView(main) instanceof PictureMessageView);
        list.performItemClick(null, rows.size() - 1, 0);
        pair.idle(1);
        assertTrue(main.chatInput.getCurrentPage() instanceof ImageMessageView);
        ImageExplorerView image = (ImageExplorerView) main.chatInput.getCurrentPage().getView().findViewById(R.id.image_view);
        assertNotNull(image.getDrawable());
        float fit = values(image)[Matrix.MSCALE_X];

        pinch(image, 180, 400);
        assertTrue(values(image)[Matrix.MSCALE_X] / fit > 1.8f);
        drag(image, -60);
        float panned = values(image)[Matrix.MTRANS_X];
        settle();
        assertEquals(panned, values(image)[Matrix.MTRANS_X], 1f);

        pinch(image, 400, 180);
        settle();
        assertEquals(fit, values(image)[Matrix.MSCALE_X], 0.01f);
    }

    /** A one-pixel red GIF, a type the platform cannot write. */
    static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, 0, 0, 0, 0, 0,
            ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

    @Test
    public void aGifIsCopiedForUploadAsAPictureAndAFileThatIsNoPictureLoadsAsNothing() throws Exception
    {
        File dot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dot.gif");
        Files.write(dot.toPath(), GIF);
        Bitmap copy = BitmapFactory.decodeFile(BitmapUtils.saveTempImageFile(dot.getPath(), null).getPath());
        assertEquals(1080, copy.getWidth());
        assertEquals(Color.RED, copy.getPixel(540, 540));

        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.gif");
        Files.write(notes.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        Uri picked = Uri.parse("content://photos.example/picked/8");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(Files.readAllBytes(notes.toPath())));
        assertNull(BitmapUtils.loadUriBitmap(picked, false));
        assertNull(BitmapUtils.loadRotatedBitmap(notes.getPath()));
        assertEquals(notes, BitmapUtils.saveTempImageFile(notes.getPath(), null));
    }

    /**
     * Lets the view's settle animation run frame by frame: it posts itself with no delay, so the
     * clock has to move between its frames.
     */
    static void settle()
    {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int frame = 0; frame < 30; frame++)
        {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int task = 0; task < 20 && !looper.isIdle(); task++)
            {
                looper.runOneTask();
            }
        }
    }

    static float[] values(ImageExplorerView image)
    {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    /** Two fingers on the view's middle row, from this span to that. */
    static void pinch(ImageExplorerView view, int fromSpan, int toSpan)
    {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, cx - fromSpan / 2f, cy));
        view.onTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - fromSpan / 2f, cy, cx + fromSpan / 2f, cy));
        for (int step = 1; step <= 10; step++)
        {
            float half = (fromSpan + (toSpan - fromSpan) * step / 10f) / 2f;
            view.onTouchEvent(event(down + step * 10, MotionEvent.ACTION_MOVE, cx - half, cy, cx + half, cy));
        }
        view.onTouchEvent(event(down + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - toSpan / 2f, cy, cx + toSpan / 2f, cy));
        view.onTouchEvent(event(down + 130, MotionEvent.ACTION_UP, cx - toSpan / 2f, cy));
    }

    /** One finger across the view's middle by dx. */
    static void drag(ImageExplorerView view, int dx)
    {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, cx, cy));
        for (int step = 1; step <= 5; step++)
        {
            view.onTouchEvent(event(down + step * 10, MotionEvent.ACTION_MOVE, cx + dx * step / 5f, cy));
        }
        view.onTouchEvent(event(down + 60, MotionEvent.ACTION_UP, cx + dx, cy));
    }

    static MotionEvent event(long down, int action, float... xy)
    {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        return MotionEvent.obtain(down, down, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
