// Stands in for the Titanium runtime's TiActivityResultHandler: receives a launched activity's
// result, or the failure to launch it.
package org.appcelerator.titanium.util;

import android.app.Activity;
import android.content.Intent;

public interface TiActivityResultHandler {
	void onResult(Activity activity, int requestCode, int resultCode, Intent data);

	void onError(Activity activity, int requestCode, Exception e);
}
