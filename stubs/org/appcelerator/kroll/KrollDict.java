// Stand-in for the Titanium SDK's KrollDict, which no registry serves: the map of an event's data
// or a call's options.
package org.appcelerator.kroll;

import java.util.HashMap;

public class KrollDict extends HashMap<String, Object> {
	public boolean optBoolean(String key, boolean defaultValue) {
		Object value = get(key);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}
}
