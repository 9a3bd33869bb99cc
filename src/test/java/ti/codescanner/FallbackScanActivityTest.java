/*
 * Robolectric tests that build FallbackScanActivity from an intent and read the result code and
 * extras it sets. With no camera permission, the screen only waits, which lets a test feed it a
 * frame directly. Granting permission without registering cameras exercises the "no camera" path.
 * Registering one external camera and launching through TiCodescannerModule exercises the "camera"
 * event and the usbRotation extra.
 */
package ti.codescanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class FallbackScanActivityTest {

	private static FallbackScanActivity open(Intent intent) {
		// setup() runs create, start and resume, so the permission check and any camera opening
		// happen inside this call.
		return Robolectric.buildActivity(FallbackScanActivity.class, intent).setup().get();
	}

	private static void assertResult(Activity activity, int code, String key, String value) {
		assertEquals(code, shadowOf(activity).getResultCode());
		assertEquals(value, shadowOf(activity).getResultIntent().getStringExtra(key));
	}

	@Test
	public void frameWithACodeFinishesWithItsText() throws Exception {
		var code = new QRCodeWriter().encode("LOT-4711", BarcodeFormat.QR_CODE, 200, 200);
		byte[] luminance = new byte[216 * 200];
		for (int i = 0; i < luminance.length; i++) {
			// Rows are 216 bytes for a 200-pixel image; the 16 extra columns per row are white
			// padding, and the x < 200 check keeps reads inside the 200-wide matrix.
			luminance[i] = (byte) (i % 216 < 200 && code.get(i % 216, i / 216) ? 0 : 255);
		}
		// Without the camera permission the screen waits, so the frame is its only input.
		FallbackScanActivity screen = open(new Intent());
		// Called on the main thread, so runOnUiThread runs finishWith at once and the result is
		// already set.
		screen.onFrame(luminance, 200, 200, 216);
		assertResult(screen, Activity.RESULT_OK, "value", "LOT-4711");
	}

	@Test
	public void refusedPermissionOrNoCameraFinishesWithAnError() {
		FallbackScanActivity refused = open(new Intent());
		// -1 is PackageManager.PERMISSION_DENIED.
		refused.onRequestPermissionsResult(1, new String[0], new int[] { -1 });
		assertResult(refused, Activity.RESULT_FIRST_USER, "error", "Camera permission denied");
		shadowOf(TiApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
		// No camera was registered, so pickCamera returns null and onCreate finishes with an error
		// right away.
		assertResult(open(new Intent()), Activity.RESULT_FIRST_USER, "error", "No camera found");
	}

	@Test
	public void openingAUsbCameraReportsItToTheScanningModule() {
		shadowOf(TiApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
		CameraCharacteristics usb = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(usb).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL);
		// The only camera is external, so pickCamera falls back to it and usb is true.
		shadowOf((CameraManager) TiApplication.getInstance().getSystemService(Context.CAMERA_SERVICE)).addCamera("5", usb);
		TiCodescannerModule module = new TiCodescannerModule();
		List<Object> seen = new ArrayList<>();
		module.addEventListener("camera", seen::add);
		var host = Robolectric.buildActivity(TiRootActivity.class).setup().get();
		module.scan(TiCodescannerModuleTest.fallbackParams());

		var screen = open(shadowOf(host).getNextStartedActivityForResult().intent);
		// Runs the posted onOpened callback, which fires the "camera" event.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[{usb=true, id=5}]", seen.toString());
		ViewGroup content = screen.findViewById(android.R.id.content);
		// The preview TextureView is the content's only child; its 90 degrees come from
		// fallbackParams' usbRotation.
		assertEquals(90f, content.getChildAt(0).getRotation(), 0f);
	}
}
