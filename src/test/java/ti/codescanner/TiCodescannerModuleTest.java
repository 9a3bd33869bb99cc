/*
 * Robolectric tests of TiCodescannerModule, driven through its JavaScript-facing events. setUp
 * adds listeners that record each event as "name data", and each test compares those strings. The
 * fallback-flow test resumes a TiRootActivity as host, reads the intents it started and feeds
 * results back through the Robolectric shadow. This checks that each result becomes one event,
 * that only one scan runs at a time, and that a new host can scan after the old one is destroyed.
 * Scans with no usable activity must give error events.
 */
package ti.codescanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TiCodescannerModuleTest {
	private final TiCodescannerModule module = new TiCodescannerModule();
	private final List<String> events = new ArrayList<>();

	/**
	 * Shared with FallbackScanActivityTest; it forces the fallback engine and passes a rotation
	 * for external cameras.
	 */
	static KrollDict fallbackParams() {
		KrollDict params = new KrollDict();
		params.put("forceFallback", true);
		params.put("usbRotation", 90);
		return params;
	}

	@Before
	public void setUp() {
		for (String name : new String[] { "complete", "error", "cancel" }) {
			module.addEventListener(name, data -> events.add(name + " " + data));
		}
	}

	@Test
	public void onAppCreateLogs() {
		TiCodescannerModule.onAppCreate(TiApplication.getInstance());
		assertEquals("inside onAppCreate", ShadowLog.getLogsForTag("TiCodescannerModule").get(0).msg);
	}

	@Test
	public void engineIsFallbackWithoutPlayServices() {
		// Robolectric has no Play services, so the engine is "fallback".
		assertEquals("fallback", module.getEngine());
	}

	@Test
	public void policyPicksGmsOnlyWithPlayServicesAndABuiltInCamera() {
		assertEquals("gms", ScanPolicy.engine(true, false, true));
		// Play services alone is not enough: without a built-in camera the engine is still
		// "fallback".
		assertEquals("fallback", ScanPolicy.engine(true, false, false));
	}

	@Test
	public void fallbackScanTurnsEachResultIntoAnEventAndRunsOneAtATime() {
		var first = Robolectric.buildActivity(TiRootActivity.class).setup();
		ShadowActivity host = shadowOf(first.get());
		Intent[] results = { new Intent().putExtra("value", "ABC-123"), new Intent().putExtra("error", "No camera"), null };
		for (int code : new int[] { Activity.RESULT_OK, Activity.RESULT_FIRST_USER, Activity.RESULT_CANCELED }) {
			module.scan(fallbackParams());
			// The second scan starts nothing, because the first scan is still open and its host is
			// alive.
			module.scan(fallbackParams());
			Intent started = host.getNextStartedActivityForResult().intent;
			assertNull(host.getNextStartedActivityForResult());
			assertEquals(FallbackScanActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(90, started.getIntExtra("usbRotation", 0));
			// Each round adds exactly one event, so events.size() picks that round's result; the
			// cancel round passes a null intent.
			host.receiveResult(started, code, results[events.size()]);
		}
		// The "error" extra arrives as "message", and a cancel carries empty data.
		assertEquals(List.of("complete {value=ABC-123}", "error {message=No camera}", "cancel {}"), events);
		module.scan(fallbackParams());
		// Destroying the host of the scan that is still open lets a scan from the new host start.
		first.pause().stop().destroy();
		var second = Robolectric.buildActivity(TiRootActivity.class).setup().get();
		module.scan(fallbackParams());
		assertNotNull(shadowOf(second).getNextStartedActivityForResult());
	}

	@Test
	public void scanWithoutAnActivityThatCanLaunchGivesAnError() {
		// With no resumed activity, the first scan fails.
		module.scan(null);
		// A plain Activity is current but cannot launch the scanner, which gives the second error.
		Robolectric.buildActivity(Activity.class).setup();
		module.scan(fallbackParams());
		assertEquals(List.of("error {message=Current activity is null}",
				"error {message=Current activity cannot launch the scanner}"), events);
	}
}
