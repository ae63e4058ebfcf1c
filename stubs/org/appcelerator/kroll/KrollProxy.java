// Stand-in for the Titanium SDK's KrollProxy, which no registry serves: the host registers a
// listener for an event name, and fireEvent hands the event's data to each listener of that name.
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class KrollProxy {
	private final Map<String, List<Consumer<Object>>> listeners = new HashMap<>();

	public void addEventListener(String eventName, Consumer<Object> listener) {
		listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
	}

	public void fireEvent(String eventName, Object data) {
		for (Consumer<Object> listener : listeners.getOrDefault(eventName, List.of())) {
			listener.accept(data);
		}
	}
}
