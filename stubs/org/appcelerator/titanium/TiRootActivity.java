// Stands in for the Titanium runtime's TiRootActivity: the app's activity, which launches other
// activities for a result and hands each result to the handler that asked for it.
package org.appcelerator.titanium;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

public class TiRootActivity extends Activity implements TiActivitySupport {
	private final SparseArray<TiActivityResultHandler> handlers = new SparseArray<>();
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
		TiActivityResultHandler handler = handlers.get(code);
		handlers.remove(code);
		if (handler != null) {
			handler.onResult(this, code, resultCode, data);
		}
	}
}
