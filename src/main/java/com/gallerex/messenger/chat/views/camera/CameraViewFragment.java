/*
 * Runs the chat camera page: it opens an android.hardware.Camera on a TextureView, sizes the
 * preview to the screen, takes photos, and records MP4 video of up to one minute. onCreateView
 * only builds and wires the views. The camera opens once the surface exists
 * (onSurfaceTextureAvailable), or in onResume when a stored surface is still there, and it is
 * released in onPause and when the surface is destroyed. The camera, surfaceTexture, mediaRecorder
 * and recording fields are shared state that these callbacks and the onClick handlers read and
 * reset. Small helper classes keep a back reference to the fragment and use its package-private
 * views and fields.
 */
package com.gallerex.messenger.chat.views.camera;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallerex.messenger.BuildConfig;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.ChatInputState;
import com.gallerex.messenger.chat.MediaViewFactory;
import com.gallerex.messenger.chat.views.ChatPage;
import com.gallerex.messenger.chat.views.base.MediaPageFragment;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.utils.DisplayUtils;
import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.Analytics;
import com.gallerex.messenger.utils.JSON.messages.VideoMessage;
import com.gallerex.messenger.utils.camera.CameraUtils;
import com.gallerex.messenger.utils.camera.VideoSaveTask;
import com.gallerex.messenger.utils.media.ContentType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own shutter callback, surface listener and click listener for every camera
 * control, so onClick tells buttons apart by view id.
 */
public final class CameraViewFragment
		extends MediaPageFragment
		implements Camera.ShutterCallback, TextureView.SurfaceTextureListener, View.OnClickListener
{
	/**
	 * Switched by the switch-camera button. It is passed both to CameraUtils.openCamera and to
	 * Camera.getCameraInfo, so the orientation math always uses the camera that is open.
	 */
	private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

	/**
	 * Inflated layout
	 */
	private ViewGroup rootView;
	/**
	 * The actual camera preview
	 */
	TextureView textureView;
	/**
	 * Takes a picture
	 */
	ImageView takePictureButton;
	/**
	 * Start video recording
	 */
	ImageView takeVideoButton;
	/**
	 * Stops recording and shows the recorded video
	 */
	private ImageView stopVideoButton;
	/**
	 * Header back button
	 */
	private ImageView backButton;
	/**
	 * Switches front & back camera if it is possible
	 */
	ImageView switchCameraButton;
	/**
	 * Flash button (turns auto flash, on, off)
	 */
	ImageView flashButton;
	/**
	 * Recording indication view.contains RedCircle and Timer
	 */
	LinearLayout recView;
	/**
	 * Pulsing REC button
	 */
	ImageView recButton;
	/**
	 * Recording time display
	 */
	TextView recTimeText;

	/**
	 * An instance to use the camera
	 */
	Camera camera;
	/**
	 * Surface texture the preview is drawn on
	 */
	private SurfaceTexture surfaceTexture;
	/**
	 * Device rotation used for the preview and recording orientation
	 */
	int displayRotation;
	/**
	 * Created and enabled in onResume, disabled and dropped in onPause.
	 */
	private OrientationEventListener orientationListener;
	/**
	 * Listener set on the rotation animations of the controls
	 */
	Animator.AnimatorListener animatorListener;
	boolean controlsRotating;
	/**
	 * The recorder
	 */
	private MediaRecorder mediaRecorder;
	/**
	 * File the recorded video is written to
	 */
	private File videoFile;
	/**
	 * Indicates, that video recording is in progress
	 */
	private boolean recording;
	/**
	 * Timer for video recording duration
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Created anew for each recording, and cancelled when a recording is stopped or the camera is
	 * released.
	 */
	private ValueAnimator pulseAnimator;

	/**
	 * SimpleDateFormat instance to render the timer display
	 */
	final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.US);

	/**
	 * Snaps an orientation close to 0, 90, 180 or 270 degrees to that value,
	 * other values are returned unchanged
	 */
	static int snapOrientation(int orientation) {
		// Values of 22 or less, or 338 or more, become 0, and so do negative inputs. For example,
		// 350 gives 0, 100 gives 90, and 130 is outside every band and comes back unchanged.
		if (orientation < 338 && orientation > 22) {
			if (orientation >= 68 && orientation <= 112) {
				orientation = 90;
			} else if (orientation >= 158 && orientation <= 202) {
				orientation = 180;
			} else if (orientation >= 248 && orientation <= 292) {
				orientation = 270;
			}
		} else {
			orientation = 0;
		}
		return orientation;
	}

	/**
	 * Rotates the camera controls to the given angle
	 */
	void rotateControls(int rotation) {
		// After onPause, animatorListener is null, so rotations started then run with no end
		// listener.
		takePictureButton.animate().rotation(rotation).setListener(animatorListener);
		takeVideoButton.animate().rotation(rotation).setListener(animatorListener);
		flashButton.animate().rotation(rotation).setListener(animatorListener);
		switchCameraButton.animate().rotation(rotation).setListener(animatorListener);
		recView.animate().rotation(rotation).setListener(animatorListener);
	}

	/**
	 * Only builds and wires the views. No camera is opened here, because the preview needs the
	 * surface that onSurfaceTextureAvailable delivers later.
	 */
	@Override
	@SuppressWarnings("SuspiciousNameCombination")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (BuildConfig.DEBUG) {
			Log.d(LogTags.TAG, "on create");
		}

		rootView = (ViewGroup) inflater.inflate(R.layout.camera_media_view, container, false);

		backButton = (ImageView) rootView.findViewById(R.id.header_back_button);
		backButton.setOnClickListener(new BackButtonListener(this));

		textureView = (TextureView) rootView.findViewById(R.id.camera_surface_view);

		// Runs on every layout of the root and moves the preview vertically to suit portrait or
		// landscape.
		rootView.addOnLayoutChangeListener(LayoutChangeListener.create(this));

		textureView.setSurfaceTextureListener(this);

		takePictureButton = (ImageView) rootView.findViewById(R.id.camera_take_picture_button);
		takeVideoButton = (ImageView) rootView.findViewById(R.id.camera_take_video_button);
		stopVideoButton = (ImageView) rootView.findViewById(R.id.stop_video_button);
		flashButton = (ImageView) rootView.findViewById(R.id.camera_flash_button);
		switchCameraButton = (ImageView) rootView.findViewById(R.id.camera_switch_camera_button);
		recView = (LinearLayout) rootView.findViewById(R.id.rec_view);
		recButton = (ImageView) rootView.findViewById(R.id.rec_button);
		recTimeText = (TextView) rootView.findViewById(R.id.rec_time);


		// The icon comes from the stored setting before any camera is open. An unknown mode leaves
		// the layout's default icon.
		updateFlashIcon(Settings.flashMode.get());
		takePictureButton.setOnClickListener(this);
		takeVideoButton.setOnClickListener(this);
		flashButton.setOnClickListener(this);
		switchCameraButton.setOnClickListener(this);
		stopVideoButton.setOnClickListener(this);
		// No recording runs yet, so the hidden stop button must not take taps.
		stopVideoButton.setClickable(false);

		return rootView;
	}

	/**
	 * Rounds the rotation to the nearest quarter turn and sets the JPEG capture rotation from it.
	 * It returns that rounded value, or 0 when no camera is open. For example, rotation 100 gives
	 * (145 / 90) * 90 = 90; a back camera mounted at 90 then gets (90 + 90) % 360 = 180, and a
	 * front camera at 270 gets (270 - 90 + 360) % 360 = 180.
	 */
	final int setCameraRotation(int rotation) {
		int degrees = 0;
		if (camera == null) {
			return degrees;
		}

		Camera.CameraInfo info =
				new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		degrees = (rotation + 45) / 90 * 90;

		int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
		             ? (info.orientation - degrees + 360) % 360
		             : (info.orientation + degrees) % 360;

		Camera.Parameters parameters = camera.getParameters();
		parameters.setRotation(result);
		camera.setParameters(parameters);

		return degrees;
	}

	@Override
	public void onPause() {
		if (BuildConfig.DEBUG) {
			Log.d(LogTags.TAG, "on pause from " + this);
		}
		super.onPause();

		// Both listeners are dropped on pause and rebuilt in onResume; the orientation one stops
		// listening first.
		orientationListener.disable();
		orientationListener = null;
		animatorListener = null;

		if (this.camera != null) {
			// Passing true deletes the partial file instead of saving and showing it.
			if (recording) {
				stopRecording(true);
			}

			if (this.camera != null) {
				if (BuildConfig.DEBUG) {
					Log.d(LogTags.TAG, "release camera");
				}
				// Released, not only stopped, so that other apps can have the camera meanwhile.
				releaseCamera();
			}
		}
	}

	/**
	 * Rebuilds the listeners that onPause dropped. The preview restarts here only when the surface
	 * still exists; otherwise onSurfaceTextureAvailable starts it.
	 */
	@Override
	public void onResume() {
		if (BuildConfig.DEBUG) {
			Log.d(LogTags.TAG, "on resume");
		}
		super.onResume();
		animatorListener = new AnimatorEndListener(this);

		orientationListener = new OrientationChangeListener(this, getActivity());
		orientationListener.enable();

		if (this.surfaceTexture != null) {
			// The camera released in onPause opens again on the surface it had, with its capture
			// rotation.
			startPreview();
			setCameraRotation(displayRotation);
		}
	}

	/**
	 * Opens the camera if needed, then picks 1280x720 for the preview and picture sizes (or else
	 * the first supported size) and fits the TextureView to the screen. It then sets the display
	 * orientation, attaches the texture and starts the preview. Any exception releases the camera,
	 * and this includes a camera that could not be opened, since the later calls on it throw.
	 */
	private void startPreview(){
		if (BuildConfig.DEBUG) {
			Log.d(LogTags.TAG, "starting preview");
		}

		if (this.camera == null) {
			this.camera = CameraUtils.openCamera(this.cameraId);
			CameraUtils.setFocusMode(this.camera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		try {
			if (this.camera != null && textureView != null) {
				Camera.Parameters params = this.camera.getParameters();

				List<Camera.Size> list = params.getSupportedPreviewSizes();
				// The first supported size is the fallback when 1280x720 is not offered.
				Camera.Size previewSize = list.get(0);
				for (Camera.Size size : list) {
					if(size.width == 1280 && size.height == 720) {
						previewSize = size;
						break;
					}
				}

				int[] newSurfaceSize = new int[2];
				DisplayMetrics metrics = DisplayUtils.getDisplayMetrics();
				newSurfaceSize[1] = metrics.heightPixels;
				// Preview sizes are landscape, so the width comes from previewSize.height scaled by
				// screen height / previewSize.width, in integer math. E.g. a 1280x720 preview on a
				// 1920-high screen: 720 + 720*640/1280 = 1080, giving 1080x1920.
				newSurfaceSize[0] = previewSize.height + previewSize.height * (newSurfaceSize[1] - previewSize.width) / previewSize.width;
					// If the scaled width overflows the screen, the width is clamped and the
					// height recomputed from the same ratio: previewSize.width * screenWidth /
					// previewSize.height.
					if (newSurfaceSize[0] > metrics.widthPixels) {
						// For example, a 1280x720 preview on a 720x1920 screen first gives a width
						// of 1080. That is clamped to 720, and the height becomes 1280 + 1280 * 0
						// / 720 = 1280, so the view is 720x1280.
						newSurfaceSize[0] = metrics.widthPixels;
						newSurfaceSize[1] = previewSize.width + previewSize.width * (newSurfaceSize[0] - previewSize.height) / previewSize.height;
					}

				ViewGroup.LayoutParams textureParams = textureView.getLayoutParams();
				textureParams.width = newSurfaceSize[0];
				textureParams.height = newSurfaceSize[1];

				// Pictures follow the same rule as the preview: 1280x720 if supported, otherwise
				// the first size listed.
				list = params.getSupportedPictureSizes();
				Camera.Size pictureSize = list.get(0);
				for (Camera.Size size : list) {
					if(size.width == 1280 && size.height == 720) {
						pictureSize = size;
						break;
					}
				}
				if (BuildConfig.DEBUG) {
					Log.d(LogTags.TAG,"Taking pictures in "+pictureSize.width + "x" + pictureSize.height);
				}
				params.setPictureSize(pictureSize.width,pictureSize.height);
				camera.setParameters(params);

				int deviceWidth = DisplayUtils.getDisplayMetrics().widthPixels;
				int deviceHeight = DisplayUtils.getDisplayMetrics().heightPixels;
				// If the width is further from the screen than the height, the view fills the
				// screen exactly, with the sides swapped when the chat input is in landscape.
				// Otherwise it is scaled to the full screen height with its ratio kept, and
				// shifted by half its growth. For example, 1080x1920 on a 1080x2340 screen gives
				// width 2340 / 1920 * 1080 = 1316, height 2340 and translationX 118.
				if (Math.abs(deviceWidth - textureParams.width) > Math
								.abs(deviceHeight - textureParams.height)) {
					if(((MainNavigationActivity) getActivity()).chatInput.isLandscape()) {
						textureParams.width = deviceHeight;
						textureParams.height = deviceWidth;
					} else {
						textureParams.width = deviceWidth;
						textureParams.height = deviceHeight;
					}
				}else {
					int prevWidth = textureParams.width;
					textureParams.width = (int) (((float) deviceHeight / textureParams.height *
					                              textureParams.width));
					textureParams.height = deviceHeight;
					textureView.setTranslationX((textureParams.width - prevWidth) / 2);
				}

				textureView.setLayoutParams(textureParams);
			}

			int rotation = displayRotation % 180 == 0 ? displayRotation : (displayRotation - 180) % 360;
			int degrees;
			switch (rotation) {
				case 0:
					degrees = 0;
					break;
				case 1:
					degrees = 90;
					break;
				case 2:
					degrees = 180;
					break;
				case 3:
					degrees = 270;
					break;
				default:
					degrees = 0;
					break;
			}
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			// Front cameras are mirrored, so the sum is negated. With degrees 0, a front camera
			// mounted at 270 gets (360 - 270) % 360 = 90, and a back camera mounted at 90 gets 90.
			this.camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
			                                  ? (360 - (degrees + info.orientation) % 360) % 360
			                                  : (info.orientation - degrees + 360) % 360);

			// The texture is attached and the preview size set before startPreview, because the
			// preview draws to that surface at that size.
			this.camera.setPreviewTexture(surfaceTexture);
			setPreviewSize();
			this.camera.startPreview();

		} catch (Exception e) {
			if (BuildConfig.DEBUG) {
				Log.d(LogTags.TAG, "Error starting camera preview: " + e.getMessage());
			}
			releaseCamera();
		}
	}

	/**
	 * Stops and frees any recorder first, because it holds the camera, and only then releases the
	 * camera. The recording indicator is reset only when a recording was flagged.
	 */
	protected void releaseCamera(){
		if (mediaRecorder != null) {
			mediaRecorder.stop();
			releaseRecorder();

			if (recording) {
				recView.setVisibility(View.GONE);
				countDownTimer.cancel();
				recTimeText.setText("00:00");
				pulseAnimator.cancel();
				recording = false;
			}
		}

		CameraUtils.releaseCamera(camera);
		// Cleared so that startPreview and onSurfaceTextureAvailable open a new camera next time.
		camera = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.camera_take_picture_button:
				if (camera != null) {
					// The JPEG goes to pictureCallback. The raw callback is null, and the
					// fragment's empty onShutter serves as the shutter callback.
					camera.takePicture(this, null, pictureCallback);

					String mode = (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front": "back");
					Analytics.logEvent("79_CameraTookPhoto",
					                   "orientation",
					                   DisplayUtils.getOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape",
					                   "mode", mode,
					                   "hybrid", isHybridEnabled());
				}
				break;
			case R.id.camera_switch_camera_button:
				// With one camera there is nothing to switch to, so the tap does nothing.
				if (Camera
						.getNumberOfCameras() > 1) {

					// The old camera must be released before the other one can be opened.
					releaseCamera();

					String mode = "back";

					if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
						mode = "back";
					} else {
						cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
						mode = "front";
					}
					camera = CameraUtils.openCamera(cameraId);
					CameraUtils.setFocusMode(camera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

					Analytics.logEvent("81_CameraModeTapped", "mode", mode);

					if (camera != null) {
						Camera.Parameters parameters = camera.getParameters();

						// The front camera always gets flash off and the off icon. The back camera
						// gets auto in its parameters, and its icon comes from the stored setting.
						if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							flashButton.setImageResource(R.drawable.ic_flash_off);
						} else {
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
							updateFlashIcon(Settings.flashMode.get());
						}
						// Applied only where the camera offers that mode; a camera without a flash
						// rejects any other mode.
						if (parameters.getSupportedFlashModes() != null
								&& parameters.getSupportedFlashModes().contains(parameters.getFlashMode())) {
							camera.setParameters(parameters);
						}

						// The capture rotation is applied to the new camera before its preview
						// starts.
						setCameraRotation(displayRotation);
						startPreview();
					}
				}

				break;
			case R.id.camera_flash_button:
				// Only an open camera that has a flash mode; without a flash unit it has none.
				if (this.cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT && camera != null
						&& camera.getParameters().getFlashMode() != null) {
					// Cycle the flash mode: off -> auto -> on -> off
					Camera.Parameters parameters = camera.getParameters();
					String nextMode;
					// Any mode outside the off/auto/on cycle, such as red-eye or torch, falls back
					// to off.
					switch (parameters.getFlashMode()) {
						case Camera.Parameters.FLASH_MODE_OFF:
							nextMode = Camera.Parameters.FLASH_MODE_AUTO;
							break;
						case Camera.Parameters.FLASH_MODE_AUTO:
							nextMode = Camera.Parameters.FLASH_MODE_ON;
							break;
						case Camera.Parameters.FLASH_MODE_ON:
							nextMode = Camera.Parameters.FLASH_MODE_OFF;
							break;
						default:
							nextMode = Camera.Parameters.FLASH_MODE_OFF;
							break;
					}
					parameters.setFlashMode(nextMode);
					// Saved so the next onCreateView shows the same icon.
					Settings.flashMode.set(nextMode);
					camera.setParameters(parameters);
					String currentMode = Settings.flashMode.get();

					updateFlashIcon(currentMode);

					// Stays empty for a mode not listed below.
					String modeParam = "";
					switch (currentMode) {
						case Camera.Parameters.FLASH_MODE_AUTO:
							modeParam = "auto";
							break;
						case Camera.Parameters.FLASH_MODE_OFF:
							modeParam = "off";
							break;
						case Camera.Parameters.FLASH_MODE_ON:
							modeParam = "on";
							break;
						case Camera.Parameters.FLASH_MODE_RED_EYE:
							modeParam = "red-eye";
							break;
						case Camera.Parameters.FLASH_MODE_TORCH:
							modeParam = "torch";
							break;
					}

					Analytics.logEvent("80_CameraFlashTapped", "mode", modeParam);
				}
				break;

			case R.id.camera_take_video_button:
				startRecording();
				break;
			case R.id.stop_video_button:
				// false keeps the clip: it is saved and shown as a chat page.
				stopRecording(false);
				break;
		}
	}

	/**
	 * Scaling to 0 only hides a control; it still gets taps. So clickability is switched together
	 * with the animation, and while recording only the stop button responds.
	 */
	private void updateRecordingControls() {
		if(recording){
			flashButton.animate().alpha(0f).scaleX(0).scaleY(0);
			switchCameraButton.animate().alpha(0f).scaleX(0).scaleY(0);
			takePictureButton.animate().alpha(0f).scaleX(0).scaleY(0);
			takeVideoButton.animate().alpha(0f).scaleX(0).scaleY(0);
			stopVideoButton.animate().alpha(1f).scaleX(1).scaleY(1);

			flashButton.setClickable(false);
			switchCameraButton.setClickable(false);
			stopVideoButton.setClickable(true);
			takePictureButton.setClickable(false);
			takeVideoButton.setClickable(false);

		}else {
			flashButton.animate().alpha(1f).scaleX(1).scaleY(1);
			switchCameraButton.animate().alpha(1f).scaleX(1).scaleY(1);
			takePictureButton.animate().alpha(1f).scaleX(1).scaleY(1);
			takeVideoButton.animate().alpha(1f).scaleX(1).scaleY(1);
			stopVideoButton.animate().alpha(0f).scaleX(0).scaleY(0);

			flashButton.setClickable(true);
			switchCameraButton.setClickable(true);
			stopVideoButton.setClickable(false);
			takePictureButton.setClickable(true);
			takeVideoButton.setClickable(true);
		}
	}

	/**
	 * Recycles recorder's resources
	 */
	void releaseRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	/**
	 * Stops recording
	 */
	private synchronized void stopRecording(boolean  discard) {
		if (this.mediaRecorder != null) {
			try {
				this.mediaRecorder.stop();
			} catch (RuntimeException e) {
				releaseRecorder();
				if(videoFile != null) {
					videoFile.delete();
					videoFile = null;
				}
				recView.setVisibility(View.GONE);
				countDownTimer.cancel();
				recTimeText.setText("00:00");
				pulseAnimator.cancel();
				recording = false;
				updateRecordingControls();
				return;
			}
		}

		// Reached on a clean stop or when no recorder exists. The recorder is freed before the
		// file is used.
		releaseRecorder();

		recView.setVisibility(View.GONE);
		countDownTimer.cancel();
		recTimeText.setText("00:00");
		pulseAnimator.cancel();
		recording = false;

		if (discard) {
			if(videoFile != null) {
				videoFile.delete();
				videoFile = null;
			}
			updateRecordingControls();
		} else {
			// The content type is taken from the file path and is used both for saving and for
			// building the preview page.
			ContentType contentType = ContentType.fromPath(videoFile.getAbsolutePath());
			new VideoSaveTask(getActivity(), videoFile, contentType
					.toString(), null).execute();

			VideoMessage videoMessage = new VideoMessage();
			videoMessage.setFilePath(videoFile.getAbsolutePath());
			ChatPage chatPage = MediaViewFactory
					.createMessageView(21, videoMessage, null, contentType);
			((MainNavigationActivity) getActivity()).chatInput.showPage(chatPage);
		}
	}

	/**
	 * Launches video recording
	 */
	private synchronized void startRecording() {
		//Close the keyboard if open
		((MainNavigationActivity) getActivity()).chatInput.hideKeyboard();

		try {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			if (BuildConfig.DEBUG) {
				Log.d(LogTags.TAG, "Setting video preview to " + size
						.width + "x" + size.height);
			}

			// Android requires the camera to be unlocked before a MediaRecorder can take it over
			// with setCamera.
			camera.unlock();

			mediaRecorder = new MediaRecorder();
			mediaRecorder.setCamera(camera);

			 // The orientation hint has to be set before prepare to take effect.
			 setMediaRecorderOrientation(displayRotation);

			videoFile = FileUtils.createVideoFile(ContentType.VIDEO_MP4);
			mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			// H.264 at 2.5 Mbit/s and 30 fps, with mono AAC audio at 16 kHz and 96 kbit/s.
			mediaRecorder.setVideoEncodingBitRate(2500000);
			mediaRecorder.setVideoFrameRate(30);
			mediaRecorder.setVideoSize(size.width, size.height);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setAudioChannels(1);
			mediaRecorder.setAudioSamplingRate(16000);
			mediaRecorder.setAudioEncodingBitRate(96000);

			// The cap is 60 000 ms.
			mediaRecorder.setMaxDuration(60 * 1000);
			mediaRecorder.prepare();
			mediaRecorder.start();

			recording = true;
			updateRecordingControls();

			recView.setVisibility(View.VISIBLE);

			// One pulse grows from 0.8 to 1.2 and back within 1000 ms, and repeats until
			// stopRecording or releaseCamera cancels it.
			pulseAnimator = ValueAnimator.ofFloat(0.8f, 1.2f, 0.8f);
			pulseAnimator.setDuration(1000);
			pulseAnimator.addUpdateListener(PulseAnimationListener.create(this));

			pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
			pulseAnimator.start();

			// CountDownTimer.start returns the timer itself, so the field holds the running
			// instance for later cancel calls.
			countDownTimer = new RecordingCountDownTimer(this).start();

		} catch (IOException exception) {
			exception.printStackTrace();
			releaseRecorder();
		}
	}

	/**
	 * Sets the rotation that players apply to the recorded video. For a back camera mounted at 90,
	 * rotation 0 gives 90. Rotation 90 gives degrees (90 - 180) % 360 = -90, and then (90 + 90 +
	 * 360) % 360 = 180.
	 */
	private void setMediaRecorderOrientation(int rotation) {
		if (BuildConfig.DEBUG) {
			Log.d(LogTags.TAG, "setMediaRecorderOrientation rotation=" + rotation);
		}
		Camera.CameraInfo info =
				new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		// 90 and 270 are shifted by 180 degrees
		int degrees = (rotation % 180 == 0) ? rotation :  (rotation - 180) % 360;

		int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
		             ? (degrees + info.orientation) % 360
		             : (info.orientation - degrees + 360) % 360;

		if (BuildConfig.DEBUG) {
			Log.d(LogTags.TAG, "setMediaRecorderOrientation");
		}

		mediaRecorder.setOrientationHint(result);
	}

	/**
	 * Updates flash control icon depending on the current flash mode
	 * @param currentMode current flash mode
	 */
	private void updateFlashIcon(String currentMode){
		switch (currentMode) {
			case Camera.Parameters.FLASH_MODE_AUTO:
				flashButton.setImageResource(R.drawable.ic_flash_automatic);
				break;
			case Camera.Parameters.FLASH_MODE_OFF:
				flashButton.setImageResource(R.drawable.ic_flash_off);
				break;
			case Camera.Parameters.FLASH_MODE_ON:
				flashButton.setImageResource(R.drawable.ic_flash_on);
				break;
			case Camera.Parameters.FLASH_MODE_RED_EYE:
				flashButton.setImageResource(R.drawable.ic_flash_automatic);
				break;
			case Camera.Parameters.FLASH_MODE_TORCH:
				flashButton.setImageResource(R.drawable.ic_flash_automatic);
				break;
		}
	}

	/**
	 * True only when hybrid is allowed and not blocked. It is used here only for the photo
	 * analytics event.
	 */
	final boolean isHybridEnabled() {
		ChatInputState chatInput = ((MainNavigationActivity) getActivity()).chatInput;
		return !chatInput.hybridBlocked && chatInput.hybridAllowed;
	}

	@Override
	public void onShutter() {
	}

	/**
	 * If the camera rejects the size, that is logged and the previous preview size stays.
	 */
	private void setPreviewSize() {
		// Prefer 1280x720, otherwise the first supported preview size
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> list = parameters.getSupportedPreviewSizes();
		int previewWidth = list.get(0).width;
		int previewHeight = list.get(0).height;
		for (Camera.Size size: list) {
			if(size.width == 1280 && size.height == 720) {
				previewWidth = size.width;
				previewHeight = size.height;
				break;
			}
		}

		try {
			if (BuildConfig.DEBUG) {
				Log.d(LogTags.TAG, "setting preview size to width=" + previewWidth + " height=" + previewHeight);
			}
			parameters.setPreviewSize(previewWidth, previewHeight);
			camera.setParameters(parameters);
		} catch (RuntimeException e) {
			Log.e(LogTags.TAG, "could not set preview size");
		}
	}

	/**
	 * Keeps the surface for later restarts. The preview starts here only when the chat input's
	 * current page is in state 5; otherwise a later onResume starts it from the stored surface.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (BuildConfig.DEBUG) {
			Log.d(LogTags.TAG, "onSurfaceTextureAvailable");
		}

		if (camera == null) {
			camera = CameraUtils.openCamera(cameraId);
			CameraUtils.setFocusMode(camera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		this.surfaceTexture = surface;
		setCameraRotation(0);

		if (getActivity() != null &&
				((MainNavigationActivity) getActivity())
				.chatInput.getCurrentPage().getState() == 5) {

			startPreview();
		}
	}

	/**
	 * Only while a camera is open: it stores the new surface and applies the preferred preview
	 * size again.
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (BuildConfig.DEBUG) {
			Log.d(LogTags.TAG, "onSurfaceTextureSizeChanged");
		}

		if (camera != null) {
			this.surfaceTexture = surface;
			setPreviewSize();
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (BuildConfig.DEBUG) {
			Log.d(LogTags.TAG, "onSurfaceTextureDestroyed");
		}

		// The camera is released before its texture goes away. Returning true lets the TextureView
		// release the SurfaceTexture itself, so onResume no longer has it.
		CameraUtils.releaseCamera(camera);
		camera = null;
		surfaceTexture = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		//Not needed
	}

	/**
	 * Built along with the fragment from the fragment itself, and receives the JPEG data from
	 * takePicture.
	 */
	private final Camera.PictureCallback pictureCallback = new PictureListener(this);
}
