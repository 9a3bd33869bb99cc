/*
 * Exposes a barcode-scanning module to Titanium scripts. It either uses the Google Play services
 * code scanner or launches an in-app fallback activity, and reports outcomes as "complete",
 * "error" or "cancel" events. scan reads the caller's options, asks ScanPolicy which engine to
 * use, then runs scanWithGms or scanWithFallback, while getEngine asks the same question without
 * forcing the fallback. The fallback path guards against double launches with fallbackOpen and a
 * weak reference to the launching activity. It also stores this module in a static weak reference
 * so that scannerEvent can forward events raised outside the module.
 */
package ti.codescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

@Kroll.module
public class TiCodescannerModule extends KrollModule {

	private static final String LCAT = "TiCodescannerModule";

	/**
	 * Set just before the fallback activity launches and cleared in the result handler, in onError
	 * and when the launch throws.
	 */
	private final AtomicBoolean fallbackOpen = new AtomicBoolean(false);
	private WeakReference<Activity> fallbackHost;
	/**
	 * Static so the static scannerEvent can reach the module that last launched the fallback; weak
	 * so the reference alone does not keep that module reachable.
	 */
	private static WeakReference<TiCodescannerModule> scanning;

	/**
	 * Events are dropped silently when no fallback scan has been launched yet or the module has
	 * been collected.
	 */
	static void scannerEvent(String name, KrollDict data) {
		TiCodescannerModule module = scanning != null ? scanning.get() : null;
		if (module != null) {
			module.fireEvent(name, data);
		}
	}

	@Kroll.onAppCreate
	public static void onAppCreate(TiApplication app) {
		Log.d(LCAT, "inside onAppCreate");
	}

	public boolean isPlayServicesAvailable() {
		return GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(TiApplication.getInstance()) == ConnectionResult.SUCCESS;
	}

	/**
	 * Returns true as soon as any camera reports a facing other than external, and false only when
	 * listing succeeds and every camera is external or reports no facing. A device whose single
	 * camera is a USB one is an example. A missing camera service or any exception also yields
	 * true.
	 */
	private boolean hasBuiltInCamera() {
		try {
			CameraManager manager = (CameraManager) TiApplication.getInstance()
					.getSystemService(Context.CAMERA_SERVICE);
			if (manager == null) {
				return true;
			}
			for (String id : manager.getCameraIdList()) {
				Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
				if (facing != null && facing != CameraCharacteristics.LENS_FACING_EXTERNAL) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			Log.w(LCAT, "No se pudo listar las cámaras: " + e.getMessage());
			return true;
		}
	}

	@Kroll.method
	public String getEngine() {
		// Passes false for forceFallback, so the result reflects only device capabilities.
		return ScanPolicy.engine(isPlayServicesAvailable(), false, hasBuiltInCamera());
	}

	@Kroll.method
	public void scan(@Kroll.argument(optional = true) KrollDict params) {
		Log.d(LCAT, "Starting scan method");
		Activity currentActivity = TiApplication.getAppCurrentActivity();
		if (currentActivity == null) {
			Log.e(LCAT, "Current activity is null. Cannot start scanner.");
			fireError("Current activity is null");
			return;
		}
		// Missing params or missing keys default to false, or to 0 for usbRotation.
		boolean autoZoom = params != null && params.optBoolean("autoZoom", false);
		boolean forceFallback = params != null && params.optBoolean("forceFallback", false);
		// Any engine name other than "fallback" goes to the Play services scanner.
		if ("fallback".equals(ScanPolicy.engine(isPlayServicesAvailable(), forceFallback, hasBuiltInCamera()))) {
			scanWithFallback(currentActivity, autoZoom,
					params != null ? params.optInt("usbRotation", 0) : 0,
					params != null && params.optBoolean("usbBrightness", false));
		} else {
			scanWithGms(currentActivity, autoZoom);
		}
	}

	private void scanWithGms(Activity currentActivity, boolean autoZoom) {
		try {
			GmsBarcodeScanner scanner;
			if (autoZoom) {
				Log.d(LCAT, "Auto zoom enabled");
				GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
						.enableAutoZoom()
						.build();
				scanner = GmsBarcodeScanning.getClient(currentActivity, options);
			} else {
				Log.d(LCAT, "Initializing default scanner");
				scanner = GmsBarcodeScanning.getClient(currentActivity);
			}
			Log.d(LCAT, "Starting scanner");
			// Scanning is asynchronous, so the listeners fire later; the catch below covers only
			// failures while building or starting the client.
			scanner.startScan()
					.addOnSuccessListener(
							barcode -> {
								Log.d(LCAT, "Scan successful: " + barcode.getRawValue());
								fireComplete(barcode.getRawValue());
							})
					.addOnFailureListener(
							e -> {
								Log.e(LCAT, "Scan failed: " + e.getMessage());
								fireError(e.getMessage());
							});
		} catch (Exception e) {
			Log.e(LCAT, "Error initializing scanner: " + e.getMessage(), e);
			fireError("Error initializing scanner: " + e.getMessage());
		}
	}

	private void scanWithFallback(Activity currentActivity, boolean autoZoom, int usbRotation, boolean usbBrightness) {
		// launchActivityForResult is only available through TiActivitySupport.
		if (!(currentActivity instanceof TiActivitySupport)) {
			fireError("Current activity cannot launch the scanner");
			return;
		}
		Activity host = fallbackHost != null ? fallbackHost.get() : null;
		// A host that is finishing or destroyed counts as dead, so a leftover open flag can be
		// judged stale.
		boolean hostAlive = host != null && !host.isFinishing() && !host.isDestroyed();
		// No event is fired here, so the script receives nothing for an ignored call.
		if (!ScanPolicy.canLaunch(fallbackOpen.get(), hostAlive)) {
			Log.w(LCAT, "Fallback scanner already open");
			return;
		}
		fallbackOpen.set(true);
		fallbackHost = new WeakReference<>(currentActivity);
		Log.d(LCAT, "Starting fallback scanner");
		TiActivitySupport support = (TiActivitySupport) currentActivity;
		Intent intent = new Intent(currentActivity, FallbackScanActivity.class);
		intent.putExtra("autoZoom", autoZoom);
		intent.putExtra("usbRotation", usbRotation);
		intent.putExtra("usbBrightness", usbBrightness);
		// Set before launching so that events the fallback activity sends through scannerEvent
		// reach this module.
		scanning = new WeakReference<>(this);
		try {
			support.launchActivityForResult(intent, support.getUniqueResultCode(), new TiActivityResultHandler() {
				@Override
				public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
					fallbackOpen.set(false);
					// RESULT_OK with data fires complete, and RESULT_FIRST_USER with data fires
					// error. Any other code, or a null intent, fires cancel.
					if (resultCode == Activity.RESULT_OK && data != null) {
						fireComplete(data.getStringExtra("value"));
					} else if (resultCode == Activity.RESULT_FIRST_USER && data != null) {
						fireError(data.getStringExtra("error"));
					} else {
						fireEvent("cancel", new KrollDict());
					}
				}

				@Override
				public void onError(Activity activity, int requestCode, Exception e) {
					fallbackOpen.set(false);
					fireError("Error launching scanner: " + e.getMessage());
				}
			});
		} catch (Exception e) {
			fallbackOpen.set(false);
			Log.e(LCAT, "Error launching fallback scanner: " + e.getMessage(), e);
			fireError("Error launching scanner: " + e.getMessage());
		}
	}

	/**
	 * The value may be null when the scanner supplies none.
	 */
	private void fireComplete(String value) {
		KrollDict result = new KrollDict();
		result.put("value", value);
		fireEvent("complete", result);
	}

	private void fireError(String message) {
		KrollDict error = new KrollDict();
		error.put("message", message);
		fireEvent("error", error);
	}
}
