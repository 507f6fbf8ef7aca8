/*
 * Lazily creates one instance per class through its no-argument constructor and caches it. get is
 * synchronized, so each class is created at most once. A failing constructor is wrapped in
 * IllegalStateException and nothing is stored.
 */
package com.qualara.sdk;

import java.util.HashMap;
import java.util.Map;

public enum ServiceRegistry {
	instance;

	private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

	public synchronized <T> T get(Class<T> type) {
		Object service = services.get(type);
		if (service == null) {
			try {
				service = type.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot create service " + type.getName(), e);
			}
			services.put(type, service);
		}
		return type.cast(service);
	}
}
