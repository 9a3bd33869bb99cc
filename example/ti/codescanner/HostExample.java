package ti.codescanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;

import co.beltezo.sentry.SentryModule;
import co.beltezo.sentry.TiModuleBootstrap;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.sentry.Sentry;

import java.io.File;
import java.lang.reflect.Method;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import sentryserver.SentryServer;

/**
 * Plays the Titanium host under Robolectric: the app's settings, each module's start, the native
 * bootstrap, then the calls the app's JavaScript would make, printing what each gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		TiApplication app = TiApplication.getInstance();
		SentryServer server = new SentryServer(0, envelope -> {});
		app.getAppProperties().edit().putString("sentry.dsn", server.dsn()).commit();
		// What an app's build merges into its manifest from play-services-basement.
		Bundle metaData = new Bundle();
		metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		for (Class<?> module : new Class<?>[] { SentryModule.class, TiCodescannerModule.class }) {
			for (Method method : module.getMethods()) {
				if (method.isAnnotationPresent(Kroll.onAppCreate.class)) {
					method.invoke(null, app);
					System.out.println("onAppCreate: " + module.getSimpleName());
				}
			}
		}
		System.load(new File("target/libtibootstrap.so").getAbsolutePath());
		new TiModuleBootstrap().bootstrap();
		System.out.println("bootstrap: done");

		SentryModule sentry = new SentryModule();
		System.out.println("sentry.isEnabled(): " + sentry.isEnabled());
		sentry.setTag("gate_type", "turnstile");
		sentry.setTag("user_email", "ana@example.com");
		sentry.breadcrumb("capture", "photo taken for ana@example.com");
		KrollDict err = new KrollDict();
		err.put("message", "Upload failed for ana@example.com, card 4111111111111111");
		err.put("stack", "at upload (app.js:120:15)");
		sentry.captureJsError(err);
		Sentry.flush(5000);
		server.envelopes().stream().filter(e -> e.contains("\"type\":\"event\""))
				.forEach(e -> System.out.println("server got:\n" + e));

		TiCodescannerModule scanner = new TiCodescannerModule();
		for (String event : new String[] { "camera", "complete", "error", "cancel" }) {
			scanner.addEventListener(event, data -> System.out.println("event " + event + ": " + data));
		}
		System.out.println("codescanner.getEngine(): " + scanner.getEngine());
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		CameraCharacteristics usb = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(usb).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL);
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", usb);
		ActivityController<TiRootActivity> host = Robolectric.buildActivity(TiRootActivity.class).setup();
		scanner.scan(null);
		// Android's part: start the screen asked for, then hand its result back. Robolectric has no
		// camera frames, so the screen gets one.
		Intent started = shadowOf(host.get()).getNextStartedActivityForResult().intent;
		ActivityController<FallbackScanActivity> screen = Robolectric.buildActivity(FallbackScanActivity.class, started).setup();
		shadowOf(Looper.getMainLooper()).idle();
		BitMatrix code = new QRCodeWriter().encode("TICKET-2026-0042", BarcodeFormat.QR_CODE, 240, 240);
		byte[] frame = new byte[240 * 240];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) (code.get(i % 240, i / 240) ? 0 : 255);
		}
		screen.get().onFrame(frame, 240, 240, 240);
		shadowOf(host.get()).receiveResult(started, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
		screen.pause().stop().destroy();
		host.pause().stop().destroy();
		scanner.scan(null);
		Sentry.close();
		server.stop();
	}
}
