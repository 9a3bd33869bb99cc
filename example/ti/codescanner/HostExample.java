/*
 * Runs a Titanium host and the app's JavaScript in one Robolectric test, printing what comes back.
 * A local SentryServer's DSN goes into the app properties before each @Kroll.onAppCreate method
 * runs, and then the native bootstrap library is loaded. Sentry calls follow, then a scan: the
 * test grants camera permission, registers one external camera and resumes a TiRootActivity, so
 * scan has a current activity to launch FallbackScanActivity from. The test then plays Android's
 * part for that screen by hand. After both activities are paused, a second scan runs with no
 * current activity, and finally Sentry and the server are shut down.
 */
package ti.codescanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import co.beltezo.sentry.SentryModule;
import co.beltezo.sentry.TiModuleBootstrap;

import com.google.zxing.BarcodeFormat;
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
import org.robolectric.shadows.ShadowCameraCharacteristics;

import sentryserver.SentryServer;

// Plays the Titanium host and the app's JavaScript under Robolectric, printing what comes back.
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		TiApplication app = TiApplication.getInstance();
		SentryServer server = new SentryServer(0, envelope -> System.out.println("server got:\n" + envelope));
		// This must be written before onAppCreate runs, because SentryModuleTest shows that
		// reporting only starts when a DSN is present.
		app.getAppProperties().edit().putString("sentry.dsn", server.dsn()).commit();
		for (Class<?> module : new Class<?>[] { SentryModule.class, TiCodescannerModule.class }) {
			for (Method method : module.getMethods()) {
				if (method.isAnnotationPresent(Kroll.onAppCreate.class)) {
					// Passing a null receiver works only because these methods are static; on an
					// instance method, invoke would throw NullPointerException.
					method.invoke(null, app);
					System.out.println("onAppCreate: " + module.getSimpleName());
				}
			}
		}
		// System.load needs an absolute path, so the run must start in the directory whose target
		// folder holds the built library.
		System.load(new File("target/libtibootstrap.so").getAbsolutePath());
		new TiModuleBootstrap().bootstrap();
		System.out.println("bootstrap: done");

		SentryModule sentry = new SentryModule();
		System.out.println("sentry.isEnabled(): " + sentry.isEnabled());
		sentry.setTag("gate_type", "turnstile");
		// These values look like an email and a card number; SentryModuleTest expects such text to
		// arrive replaced by placeholders.
		sentry.setTag("user_email", "ana@example.com");
		sentry.breadcrumb("capture", "photo taken for ana@example.com");
		KrollDict err = new KrollDict();
		err.put("message", "Upload failed for ana@example.com, card 4111111111111111");
		err.put("stack", "at upload (app.js:120:15)");
		sentry.captureJsError(err);
		// Blocks for up to 5000 ms so the queued error reaches the server before the scanner part
		// starts.
		Sentry.flush(5000);

		TiCodescannerModule scanner = new TiCodescannerModule();
		for (String event : new String[] { "camera", "complete", "error" }) {
			scanner.addEventListener(event, data -> System.out.println("event " + event + ": " + data));
		}
		System.out.println("codescanner.getEngine(): " + scanner.getEngine());
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		CameraCharacteristics usb = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(usb).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL);
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", usb);
		// setup() resumes the activity, and the TiApplication stub records the resumed activity as
		// the current one for scan to launch from.
		var host = Robolectric.buildActivity(TiRootActivity.class).setup();
		// Robolectric has no Play services, so the engine is "fallback" (TiCodescannerModuleTest
		// checks this), and scan starts FallbackScanActivity for a result.
		scanner.scan(null);
		// Android's part: the screen asked for, given one frame, and its result handed back.
		var started = shadowOf(host.get()).getNextStartedActivityForResult().intent;
		// Built from the intent the module started, so the screen sees the extras the module put
		// in it.
		var screen = Robolectric.buildActivity(FallbackScanActivity.class, started).setup();
		// Runs the camera-open callback, which was posted to the main looper; it fires the
		// "camera" event and tries to start the session.
		shadowOf(Looper.getMainLooper()).idle();
		var code = new QRCodeWriter().encode("TICKET-2026-0042", BarcodeFormat.QR_CODE, 240, 240);
		byte[] frame = new byte[240 * 240];
		for (int i = 0; i < frame.length; i++) {
			// Row-major layout: i % 240 is x and i / 240 is y, with dark modules at 0 and light
			// ones at 255.
			frame[i] = (byte) (code.get(i % 240, i / 240) ? 0 : 255);
		}
		// Width and row stride are both 240, so the rows have no padding. onFrame runs here on the
		// main thread, so its result is set at once.
		screen.get().onFrame(frame, 240, 240, 240);
		// Hands the screen's result to the host, as Android would when the scan screen finishes.
		shadowOf(host.get()).receiveResult(started, shadowOf(screen.get()).getResultCode(),
				shadowOf(screen.get()).getResultIntent());
		// Pausing the screen clears the current activity. The host's pause then changes nothing,
		// so the next scan finds no current activity.
		screen.pause();
		host.pause();
		scanner.scan(null);
		Sentry.close();
		server.stop();
	}
}
