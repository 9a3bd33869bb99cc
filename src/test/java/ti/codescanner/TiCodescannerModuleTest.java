package ti.codescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TiCodescannerModuleTest {
	private final TiCodescannerModule module = new TiCodescannerModule();
	private final List<String> events = new ArrayList<>();

	/** What an app's build merges in from play-services-basement; Play services itself is absent. */
	static void declarePlayServicesVersion() {
		TiApplication app = TiApplication.getInstance();
		Bundle metaData = new Bundle();
		metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
	}

	static KrollDict fallbackParams() {
		KrollDict params = new KrollDict();
		params.put("forceFallback", true);
		params.put("autoZoom", true);
		params.put("usbRotation", 90);
		return params;
	}

	@Before
	public void setUp() {
		declarePlayServicesVersion();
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
		assertEquals("fallback", module.getEngine());
	}

	@Test
	public void fallbackScanTurnsEachResultIntoAnEvent() {
		ShadowActivity host = shadowOf(Robolectric.buildActivity(TiRootActivity.class).setup().get());
		Intent[] results = { new Intent().putExtra("value", "ABC-123"), new Intent().putExtra("error", "No camera"), null };
		int[] codes = { Activity.RESULT_OK, Activity.RESULT_FIRST_USER, Activity.RESULT_CANCELED };
		for (int i = 0; i < codes.length; i++) {
			module.scan(fallbackParams());
			Intent started = host.getNextStartedActivityForResult().intent;
			assertEquals(FallbackScanActivity.class.getName(), started.getComponent().getClassName());
			assertEquals("true 90", started.getBooleanExtra("autoZoom", false) + " " + started.getIntExtra("usbRotation", 0));
			host.receiveResult(started, codes[i], results[i]);
		}
		assertEquals(List.of("complete {value=ABC-123}", "error {message=No camera}", "cancel {}"), events);
	}

	@Test
	public void secondScanStartsNothingUntilTheFirstHostIsGone() {
		ActivityController<TiRootActivity> first = Robolectric.buildActivity(TiRootActivity.class).setup();
		module.scan(fallbackParams());
		module.scan(fallbackParams());
		assertNotNull(shadowOf(first.get()).getNextStartedActivityForResult());
		assertNull(shadowOf(first.get()).getNextStartedActivityForResult());
		first.pause().stop().destroy();
		TiRootActivity second = Robolectric.buildActivity(TiRootActivity.class).setup().get();
		module.scan(fallbackParams());
		assertNotNull(shadowOf(second).getNextStartedActivityForResult());
	}

	@Test
	public void scanWithoutAnActivityThatCanLaunchGivesAnError() {
		module.scan(null);
		Robolectric.buildActivity(Activity.class).setup();
		module.scan(fallbackParams());
		assertEquals(List.of("error {message=Current activity is null}",
				"error {message=Current activity cannot launch the scanner}"), events);
	}
}
