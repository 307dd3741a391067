package com.fennorix.platform.collection;

import java.util.HashMap;

/**
 * A map from int keys to objects. A short key widens to the same int key.
 */
public class ObjectMap {

	private HashMap map = new HashMap();

	public void put(int key, Object value) {
		// Keys box to Integer, so equal short and int keys share one entry.
		map.put(key, value);
	}

	/**
	 * @return The object stored under the key, or <code>null</code> if there is none.
	 */
	public Object get(int key) {
		return map.get(key);
	}

	public void clear() {
		map.clear();
	}
}
