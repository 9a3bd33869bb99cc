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
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class FallbackScanActivityTest {

	private static FallbackScanActivity open(Intent intent) {
		return Robolectric.buildActivity(FallbackScanActivity.class, intent).setup().get();
	}

	@Test
	public void frameWithACodeFinishesWithItsText() throws Exception {
		BitMatrix code = new QRCodeWriter().encode("LOT-4711", BarcodeFormat.QR_CODE, 200, 200);
		byte[] luminance = new byte[216 * 200];
		for (int i = 0; i < luminance.length; i++) {
			luminance[i] = (byte) (i % 216 < 200 && code.get(i % 216, i / 216) ? 0 : 255);
		}
		// Without the camera permission the screen waits, so the frame is its only input.
		FallbackScanActivity screen = open(new Intent());
		screen.onFrame(luminance, 200, 200, 216);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("LOT-4711", shadowOf(screen).getResultIntent().getStringExtra("value"));
	}

	@Test
	public void refusedPermissionOrNoCameraFinishesWithAnError() {
		FallbackScanActivity refusing = open(new Intent());
		refusing.onRequestPermissionsResult(1, new String[0], new int[] { -1 });
		shadowOf(TiApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
		ShadowActivity refused = shadowOf(refusing);
		ShadowActivity noCamera = shadowOf(open(new Intent()));
		assertEquals(Activity.RESULT_FIRST_USER, refused.getResultCode());
		assertEquals("Camera permission denied", refused.getResultIntent().getStringExtra("error"));
		assertEquals(Activity.RESULT_FIRST_USER, noCamera.getResultCode());
		assertEquals("No camera found", noCamera.getResultIntent().getStringExtra("error"));
	}

	@Test
	public void openingAUsbCameraReportsItToTheScanningModule() {
		shadowOf(TiApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
		CameraCharacteristics usb = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(usb).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL);
		shadowOf((CameraManager) TiApplication.getInstance().getSystemService(Context.CAMERA_SERVICE)).addCamera("5", usb);
		TiCodescannerModuleTest.declarePlayServicesVersion();
		TiCodescannerModule module = new TiCodescannerModule();
		List<Object> seen = new ArrayList<>();
		module.addEventListener("camera", seen::add);
		ShadowActivity host = shadowOf(Robolectric.buildActivity(TiRootActivity.class).setup().get());
		module.scan(TiCodescannerModuleTest.fallbackParams());

		FallbackScanActivity screen = open(host.getNextStartedActivityForResult().intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[{usb=true, id=5}]", seen.toString());
		ViewGroup content = screen.findViewById(android.R.id.content);
		assertEquals(90f, content.getChildAt(0).getRotation(), 0f);
	}
}
