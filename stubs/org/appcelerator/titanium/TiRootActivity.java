// Stands in for the Titanium runtime's TiRootActivity: launches activities for a result.
package org.appcelerator.titanium;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

public class TiRootActivity extends Activity implements TiActivitySupport {
	private final Map<Integer, TiActivityResultHandler> handlers = new HashMap<>();
	private int lastCode;

	@Override
	public int getUniqueResultCode() {
		return ++lastCode;
	}

	@Override
	public void launchActivityForResult(Intent intent, int code, TiActivityResultHandler handler) {
		handlers.put(code, handler);
		try {
			startActivityForResult(intent, code);
		} catch (Exception e) {
			handlers.remove(code);
			handler.onError(this, code, e);
		}
	}

	@Override
	protected void onActivityResult(int code, int resultCode, Intent data) {
		TiActivityResultHandler handler = handlers.remove(code);
		if (handler != null) {
			handler.onResult(this, code, resultCode, data);
		}
	}
}
