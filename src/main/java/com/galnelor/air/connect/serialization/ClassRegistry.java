package com.galnelor.air.connect.serialization;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the @Serializable classes by their serialized name, so that the reader can create them.
 */
public class ClassRegistry {

	private final ConcurrentMap<String, List<Class<?>>> classes = new ConcurrentHashMap<String, List<Class<?>>>();

	public void registerClass(Class<?> klass) {
		Serializable annotation = klass.getAnnotation(Serializable.class);
		if (annotation == null) {
			throw new IllegalArgumentException("Class " + klass.getName() + " must have Serializable annotation.");
		}
		List<Class<?>> list = new CopyOnWriteArrayList<Class<?>>();
		List<Class<?>> existing = classes.putIfAbsent(annotation.name(), list);
		(existing != null ? existing : list).add(klass);
	}

	/**
	 * Returns the class whose deserializeVersions lists the version, else the one with an empty
	 * list, else null.
	 */
	public Class<?> getClass(String name, int version) {
		List<Class<?>> list = classes.get(name);
		if (list == null) {
			return null;
		}
		Class<?> universal = null;
		for (Class<?> klass : list) {
			int[] versions = klass.getAnnotation(Serializable.class).deserializeVersions();
			if (versions.length == 0) {
				universal = klass;
			}
			for (int v : versions) {
				if (v == version) {
					return klass;
				}
			}
		}
		return universal;
	}

}
