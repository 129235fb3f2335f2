/*
 * Collects the property names marked with @Serialized on an object's class and all of its
 * superclasses, taking them both from annotated fields and from annotated getter methods. The
 * public method is the entry point: it looks the class name up in a shared cache and, on a miss,
 * runs the private class scan and stores the result. Later calls for the same class return that
 * same stored set.
 */
package com.galnelor.air.connect.serialization;

import com.galnelor.common.util.Check;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class SerializableUtil {

	/**
	 * Fields are scanned first and then methods, each walking from the given class up the
	 * superclass chain until it runs out. Declared fields of every access level count, and each
	 * field name is added exactly as written.
	 */
	private static Set<String> getSerializableProperties(Class<?> objectClass) {
		Set<String> result = new HashSet<String>();
		Class<?> klass = objectClass;
		while (klass != null) {
			for (Field f : klass.getDeclaredFields()) {
				if (f.getAnnotation(Serialized.class) != null) {
					result.add(f.getName());
				}
			}
			klass = klass.getSuperclass();
		}
		// find all methods with @Serialized annotation and then keep only valid getters
		// getters must have a non-void return type and no parameters
		klass = objectClass;
		while (klass != null) {
			for (Method m : klass.getDeclaredMethods()) {
				if (m.getAnnotation(Serialized.class) != null) {
					if (m.getReturnType() != Void.TYPE && m.getParameterTypes().length == 0) {
						String name = m.getName();
						// For example, getFooBar becomes fooBar and isActive becomes active. A
						// method named just get or is is skipped by the length checks, and an
						// annotated method without a get or is prefix adds nothing. The return
						// type is not checked against the is prefix.
						if (name.startsWith("get") && name.length() > 3) {
							// getXxx -> xxx
							String property = name.substring(3, 4).toLowerCase(Locale.ENGLISH)
									+ name.substring(4);
							// The result is a set, so a getter annotated in both a subclass and
							// its superclass, or a field and a getter with the same name, gives
							// one entry.
							result.add(property);
						} else if (name.startsWith("is") && name.length() > 2) {
							// isXxx -> xxx
							String property = name.substring(2, 3).toLowerCase(Locale.ENGLISH)
									+ name.substring(3);
							result.add(property);
						}
					}
				}
			}
			klass = klass.getSuperclass();
		}
		return result;
	}
	
	/**
	 * Keyed by the class name, so every instance of one class shares a single scan result.
	 */
	private static Map<String, Set<String>> propertiesCache = new ConcurrentHashMap<String, Set<String>>();
	
	public static Set<String> getSerializableProperties(Object object) {
		Check.argumentNotNull(object, "object");
		Class<?> klass = object.getClass();
		String className = klass.getName();
		Set<String> properties = propertiesCache.get(className);
		if (properties == null) {
			properties = SerializableUtil.getSerializableProperties(klass);
			// The stored HashSet is itself what callers receive.
			propertiesCache.put(className, properties);
		}
		return properties;
	}
	
}
