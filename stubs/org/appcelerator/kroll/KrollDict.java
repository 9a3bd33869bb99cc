// Stands in for the Titanium runtime's KrollDict: the map a JavaScript object arrives as.
package org.appcelerator.kroll;

import java.util.HashMap;

public class KrollDict extends HashMap<String, Object> {

	public String optString(String key, String fallback) {
		Object value = get(key);
		return value != null ? value.toString() : fallback;
	}

	public boolean optBoolean(String key, boolean fallback) {
		Object value = get(key);
		return value instanceof Boolean ? (Boolean) value : fallback;
	}

	public int optInt(String key, int fallback) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : fallback;
	}
}
