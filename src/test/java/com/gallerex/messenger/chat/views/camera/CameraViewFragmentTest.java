package com.gallerex.messenger.chat.views.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.TextureView;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gallerex.messenger.ChatPair;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.model.messagetypes.picture.PictureMessageView;
import com.gallerex.messenger.chat.views.image.ImagePreviewView;
import com.gallerex.messenger.chat.views.video.VideoPreviewView;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.media.ContentType;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraViewFragmentTest.PhotoCamera.class)
public class CameraViewFragmentTest
{
    /** The device's camera: its JPEG is a real picture (Robolectric's has no bytes). */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera
    {
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
        {
            Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(200, 40, 40));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), null);
        }

        /** Its parameters are a copy, as a real camera's: a change takes effect through setParameters. */
        @Implementation
        @Override
        protected Camera.Parameters getParameters()
        {
            Camera.Parameters copy = ReflectionHelpers.callStaticMethod(Camera.class, "getEmptyParameters");
            copy.unflatten(super.getParameters().flatten());
            return copy;
        }
    }

    ChatPair pair;
    MainNavigationActivity main;
    CameraViewFragment panel;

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

    /** A's chat with B, its camera panel open and its preview surface there. */
    @Before
    public void openCamera() throws Exception
    {
        for (int id = 0; id < 2; id++)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        pair = new ChatPair();
        pair.signIn(pair.a);
        main = pair.openChat(pair.b);
        main.chatInput.openMedia(5);
        pair.idle(1);
        panel = (CameraViewFragment) main.chatInput.getCurrentPage().getFragment();
        TextureView texture = (TextureView) panel.getView().findViewById(R.id.camera_surface_view);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
    }

    void tap(int id)
    {
        panel.getView().findViewById(id).performClick();
    }

    @Test
    public void aPhotoIsPreviewedSentUploadedAndBReceivesItDownloaded() throws Exception
    {
        assertTrue(shadowOf(panel.camera).isPreviewing());
        tap(R.id.camera_take_picture_button);
        assertTrue(main.chatInput.getCurrentPage() instanceof ImagePreviewView);

        ChatPair.chat(main).getView().findViewById(R.id.send_button).performClick();
        pair.untilSent(main);
        assertTrue(ChatPair.lastRowView(main) instanceof PictureMessageView);

        MainNavigationActivity bChat = pair.receiveAs(pair.b, pair.a);
        List<Object> rows = ChatPair.rows(bChat);
        MessageDescriptor received = (MessageDescriptor) rows.get(rows.size() - 1);
        assertEquals(ContentType.IMAGE_JPEG, received.getMimeType());
        Bitmap downloaded = BitmapFactory.decodeFile(received.asPictureMessage().getImageUri());
        assertEquals(1080, downloaded.getWidth());
        assertEquals(540, downloaded.getHeight());
        assertEquals(Color.rgb(200, 40, 40), downloaded.getPixel(640, 360) | 0xff000000, 0x0a0a0a);
        assertTrue(ChatPair.lastRowView(bChat) instanceof PictureMessageView);
        ChatPair.screenshot(bChat, "camera-photo-received");
    }

    @Test
    public void aCameraPhotoKeptAsAGifIsStillAPicture() throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

        File saved = FileUtils.saveMedia(out.toByteArray(), ContentType.IMAGE_GIF, true);
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(1280, picture.getWidth());
        assertEquals(640, picture.getHeight());
        assertEquals(Color.rgb(200, 40, 40), picture.getPixel(640, 320) | 0xff000000, 0x0a0a0a);
    }

    @Test
    public void aVideoRecordsAndStopsByItselfAfterSixtySeconds()
    {
        tap(R.id.camera_take_video_button);
        View recView = panel.getView().findViewById(R.id.rec_view);
        assertEquals(View.VISIBLE, recView.getVisibility());
        assertTrue(panel.getView().findViewById(R.id.stop_video_button).isClickable());

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(panel.recTimeText.getText().toString().startsWith("00:5"));
        assertEquals(View.VISIBLE, recView.getVisibility());
        assertFalse(main.chatInput.getCurrentPage() instanceof VideoPreviewView);

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, recView.getVisibility());
        assertTrue(main.chatInput.getCurrentPage() instanceof VideoPreviewView);
        assertEquals(ContentType.VIDEO_MP4, main.chatInput.getCurrentPage().getMessage().getMimeType());
    }

    @Test
    public void flashCyclesOffAutoOnAndTheFrontCameraHasNone()
    {
        Camera.Parameters parameters = panel.camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        panel.camera.setParameters(parameters);
        String[] expected = {"auto", "on", "off"};
        for (String mode : expected)
        {
            tap(R.id.camera_flash_button);
            assertEquals(mode, Settings.flashMode.get());
            assertEquals(mode, panel.camera.getParameters().getFlashMode());
        }

        tap(R.id.camera_switch_camera_button);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals("off", panel.camera.getParameters().getFlashMode());
        tap(R.id.camera_flash_button);
        assertEquals("off", panel.camera.getParameters().getFlashMode());
    }

    @Test
    public void theFlashButtonDoesNothingOnACameraWithoutAFlashOrWithNoCamera()
    {
        Camera.Parameters parameters = panel.camera.getParameters();
        parameters.remove("flash-mode");
        panel.camera.setParameters(parameters);
        String saved = Settings.flashMode.get();
        tap(R.id.camera_flash_button);
        assertNull(panel.camera.getParameters().getFlashMode());

        panel.releaseCamera();
        tap(R.id.camera_flash_button);
        assertEquals(saved, Settings.flashMode.get());
    }

    @Test
    public void leavingTheAppReleasesTheCameraAndStopsTheOrientationSensorAndComingBackRestartsThem()
    {
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Camera first = panel.camera;
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(main);
        assertTrue(shadowOf(first).isReleased());
        host.callActivityOnResume(main);
        pair.idle(1);
        assertTrue(shadowOf(panel.camera).isPreviewing());

        host.callActivityOnPause(main);
        host.callActivityOnResume(main);
        pair.idle(1);
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }
}
