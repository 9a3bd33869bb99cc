/*
 * Camera2 scanning screen. onCreate sets up a TextureView preview and a decoder thread, then opens
 * a camera as soon as CAMERA permission is granted. Camera and session callbacks run on a
 * main-looper handler. startSession waits until both the camera and the preview surface exist,
 * then streams preview frames to the view and to a YUV ImageReader whose callbacks run on the
 * decoder thread. Each frame's luminance plane goes to onFrame. The first decoded text, or any
 * failure, ends the screen through finishWith, which sets the result once. The intent extras
 * usbRotation, usbBrightness and autoZoom tune the preview rotation, exposure and stepwise digital
 * zoom.
 */
package ti.codescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.appcelerator.kroll.KrollDict;

/** The module's own camera screen: each frame decoded with ZXing, the first text found returned. */
public class FallbackScanActivity extends Activity
		implements TextureView.SurfaceTextureListener, ImageReader.OnImageAvailableListener {

	// Frames without a code between two zoom steps, and the size of each step.
	private static final int FRAMES_PER_ZOOM_STEP = 15;
	/**
	 * With autoZoom on, the 15th, 30th and 45th miss move the zoom to 1.25, 1.5 and 1.75.
	 */
	private static final float ZOOM_STEP = 0.25f;

	/**
	 * One reader serves every frame; onFrame resets it after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * On the main looper; it receives the camera and session callbacks and the repeating request.
	 */
	private Handler handler;
	/**
	 * Receives the ImageReader callbacks so decoding stays off the main thread; it is quit in
	 * onDestroy.
	 */
	private HandlerThread decoder;
	private TextureView preview;
	/**
	 * Set in openCamera and read by frameSize, startSession and zoomStep.
	 */
	private CameraCharacteristics characteristics;
	private boolean usb;
	/**
	 * Set only in onOpened; while it is null, startSession does nothing.
	 */
	private CameraDevice camera;
	/**
	 * Non-null once a session has been set up, so the second trigger of startSession (camera
	 * opened, surface ready) returns early instead of building a second session.
	 */
	private CaptureRequest.Builder request;
	private CameraCaptureSession session;
	private ImageReader frames;
	/**
	 * Count of frames with no code; it only advances when autoZoom is on.
	 */
	private int misses;
	/**
	 * Current digital zoom factor; 1 means the whole active sensor area.
	 */
	private float zoom = 1f;
	/**
	 * Once true, later results are ignored, so only the first result is kept.
	 */
	private boolean done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(getMainLooper());
		decoder = new HandlerThread("FallbackScanDecoder");
		decoder.start();
		preview = new TextureView(this);
		preview.setSurfaceTextureListener(this);
		setContentView(preview);
		// If permission is already granted, the camera opens now. Otherwise the answer arrives in
		// onRequestPermissionsResult, which does not check the request code.
		if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// An empty results array, as when the request is interrupted, counts as a denial.
		if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			fail("Camera permission denied");
		}
	}

	/** A built-in back camera if there is one, else an external one, else the first listed. */
	private static String pickCamera(CameraManager manager) throws CameraAccessException {
		String[] ids = manager.getCameraIdList();
		String external = null;
		for (String id : ids) {
			// A camera with no LENS_FACING value is neither back nor external, so it can only be
			// picked as ids[0].
			Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
			if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
				// The first back-facing camera wins at once, even over an external camera listed
				// earlier.
				return id;
			} else if (external == null && facing != null && facing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
				external = id;
			}
		}
		// Example: a front "0" and an external "5" give "5"; a lone front "0" gives "0"; an empty
		// list gives null.
		return external != null || ids.length == 0 ? external : ids[0];
	}

	private void openCamera() {
		CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
		try {
			String id = pickCamera(manager);
			if (id == null) {
				fail("No camera found");
				return;
			}
			characteristics = manager.getCameraCharacteristics(id);
			// Comparing through Integer.equals avoids unboxing a null LENS_FACING.
			usb = Integer.valueOf(CameraCharacteristics.LENS_FACING_EXTERNAL)
					.equals(characteristics.get(CameraCharacteristics.LENS_FACING));
			if (usb) {
				// The extra is in degrees and defaults to 0; FallbackScanActivityTest expects a
				// usbRotation of 90 to appear as the view's rotation.
				preview.setRotation(getIntent().getIntExtra("usbRotation", 0));
			}
			manager.openCamera(id, new CameraDevice.StateCallback() {
				@Override
				public void onOpened(CameraDevice device) {
					// If the screen was destroyed before the device opened, onDestroy saw camera
					// as null, so the device has to be closed here or it stays open.
					if (isDestroyed()) {
						device.close();
						return;
					}
					camera = device;
					KrollDict data = new KrollDict();
					data.put("id", id);
					data.put("usb", usb);
					// Tells the module which camera opened; with a single external camera "5", the
					// test sees {usb=true, id=5}.
					TiCodescannerModule.scannerEvent("camera", data);
					startSession();
				}

				@Override
				public void onDisconnected(CameraDevice device) {
					device.close();
					fail("Camera disconnected");
				}

				@Override
				public void onError(CameraDevice device, int error) {
					device.close();
					fail("Camera error " + error);
				}
			}, handler);
		} catch (CameraAccessException | SecurityException e) {
			fail("Camera failed to open: " + e.getMessage());
		}
	}

	/** The largest YUV size of at most 1280x720, else the first one the camera lists. */
	private Size frameSize() {
		Size best = null;
		Size[] sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
				.getOutputSizes(ImageFormat.YUV_420_888);
		for (Size size : sizes) {
			int area = size.getWidth() * size.getHeight();
			// Sizes are compared by area. Example: with 1920x1080, 1280x720 and 640x480 offered,
			// 1280x720 is chosen (921600 pixels, exactly the cap).
			if (area <= 1280 * 720 && (best == null || area > best.getWidth() * best.getHeight())) {
				best = size;
			}
		}
		// If every size is over the cap, such as only 1920x1080, the first listed size is used.
		return best != null ? best : sizes[0];
	}

	/** Starts once both the camera and the preview's surface are there. */
	private void startSession() {
		if (camera == null || request != null || !preview.isAvailable()) {
			return;
		}
		Size size = frameSize();
		SurfaceTexture texture = preview.getSurfaceTexture();
		// Gives the preview the same size as the reader, so the camera outputs one size to both
		// targets.
		texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
		Surface surface = new Surface(texture);
		// Two buffers let acquireLatestImage drop stale frames while one frame is being decoded.
		frames = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
		frames.setOnImageAvailableListener(this, new Handler(decoder.getLooper()));
		try {
			request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			request.addTarget(surface);
			request.addTarget(frames.getSurface());
			// Only for an external camera with usbBrightness set. Choosing the top of the
			// compensation range brightens the exposure as far as the camera allows.
			if (usb && getIntent().getBooleanExtra("usbBrightness", false)) {
				Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
				request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, range.getUpper());
			}
			camera.createCaptureSession(Arrays.asList(surface, frames.getSurface()),
					new CameraCaptureSession.StateCallback() {
						@Override
						public void onConfigured(CameraCaptureSession configured) {
							session = configured;
							// The session is stored first because repeat and zoomStep both read
							// it.
							repeat();
						}

						@Override
						public void onConfigureFailed(CameraCaptureSession failed) {
							fail("Camera session could not be configured");
						}
					}, handler);
		} catch (CameraAccessException | IllegalStateException e) {
			fail("Camera session failed: " + e.getMessage());
		}
	}

	private void repeat() {
		try {
			// The request is rebuilt on every call so that a crop region just set by zoomStep
			// takes effect.
			session.setRepeatingRequest(request.build(), null, handler);
		} catch (CameraAccessException | IllegalStateException e) {
			fail("Camera session failed: " + e.getMessage());
		}
	}

	@Override
	public void onImageAvailable(ImageReader imageReader) {
		// try-with-resources closes each Image so it goes back to the reader, whose two buffers
		// would otherwise stall the stream. acquireLatestImage returns null when no frame is
		// pending.
		try (Image image = imageReader.acquireLatestImage()) {
			if (image != null) {
				// Plane 0 of YUV_420_888 is luminance. Its row stride can exceed the width, so the
				// stride is passed on with the data.
				Image.Plane luminance = image.getPlanes()[0];
				ByteBuffer buffer = luminance.getBuffer();
				byte[] data = new byte[buffer.remaining()];
				buffer.get(data);
				onFrame(data, image.getWidth(), image.getHeight(), luminance.getRowStride());
			}
		}
	}

	/** Decodes one frame's luminance plane: the first text found ends the scan. */
	void onFrame(byte[] luminance, int width, int height, int rowStride) {
		String text;
		try {
			// The row stride is the data width and the crop is width by height from the origin, so
			// padding columns are skipped. Example: FallbackScanActivityTest's 216-byte rows carry
			// a 200-pixel-wide image.
			text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(luminance, rowStride, height, 0, 0, width, height, false))))
					.getText();
		} catch (NotFoundException e) {
			text = null;
		} finally {
			// Resetting in finally clears the reader after success and after a miss alike.
			reader.reset();
		}
		if (text != null) {
			String value = text;
			// onFrame normally runs on the decoder thread, so finishing is posted to the UI
			// thread; the local copy is needed because a lambda takes only effectively final
			// values.
			runOnUiThread(() -> finishWith(RESULT_OK, "value", value));
		} else if (getIntent().getBooleanExtra("autoZoom", false) && ++misses % FRAMES_PER_ZOOM_STEP == 0) {
			runOnUiThread(this::zoomStep);
		}
	}

	/** Crops one step closer, up to the camera's maximum digital zoom, then starts again. */
	private void zoomStep() {
		Float max = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
		Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		// Without a session there is no request to repeat; a maximum of 1 or less means the camera
		// has no digital zoom.
		if (session == null || max <= 1f) {
			return;
		}
		// The zoom cycles back to 1 after passing the maximum. Example: with a maximum of 2.0 it
		// steps 1.25, 1.5, 1.75, 2.0, then returns to 1.
		zoom = zoom + ZOOM_STEP > max ? 1f : zoom + ZOOM_STEP;
		int width = (int) (active.width() / zoom);
		int height = (int) (active.height() / zoom);
		int left = (active.width() - width) / 2;
		int top = (active.height() - height) / 2;
		// A centered crop. Example: a 4000x3000 active area at zoom 1.25 gives 3200x2400 starting
		// at (400, 300).
		request.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + width, top + height));
		repeat();
	}

	private void fail(String reason) {
		// RESULT_FIRST_USER with an "error" extra marks a failed scan; RESULT_OK with a "value"
		// extra marks a decoded one.
		finishWith(RESULT_FIRST_USER, "error", reason);
	}

	private void finishWith(int resultCode, String key, String value) {
		if (done) {
			return;
		}
		done = true;
		setResult(resultCode, new Intent().putExtra(key, value));
		finish();
	}

	@Override
	protected void onDestroy() {
		// camera is null if it never opened, and frames is null if no session ever started.
		if (camera != null) {
			camera.close();
		}
		if (frames != null) {
			frames.close();
		}
		// quitSafely lets frames already queued on the decoder thread finish before it stops.
		decoder.quitSafely();
		super.onDestroy();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		startSession();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		// Returning true tells the TextureView to release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
}
