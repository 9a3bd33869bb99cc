// Stands in for the Titanium runtime's KrollModule: events reach the app's listeners.
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class KrollModule {
	private final Map<String, List<Consumer<Object>>> listeners = new HashMap<>();

	/**
	 * Listeners here are Java Consumers called synchronously; in Titanium, listeners are
	 * JavaScript functions.
	 */
	public void addEventListener(String name, Consumer<Object> listener) {
		listeners.computeIfAbsent(name, k -> new ArrayList<>()).add(listener);
	}

	public boolean fireEvent(String name, Object data) {
		List<Consumer<Object>> found = listeners.getOrDefault(name, List.of());
		found.forEach(listener -> listener.accept(data));
		return !found.isEmpty();
	}
}
