package com.galnelor.air.connect.serialization;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Converts values to declared types and reads or sets the serialized properties of an object.
 */
public class PropertyUtil {

	/**
	 * Returns a Number as the numeric type asked for (primitive or boxed). Null and values that
	 * already fit are returned unchanged.
	 */
	public static Object convertIfNecessary(Class<?> type, Object value) {
		if (!(value instanceof Number) || type.isInstance(value)) {
			return value;
		}
		Number number = (Number) value;
		if (type == int.class || type == Integer.class) {
			return number.intValue();
		} else if (type == long.class || type == Long.class) {
			return number.longValue();
		} else if (type == float.class || type == Float.class) {
			return number.floatValue();
		} else if (type == double.class || type == Double.class) {
			return number.doubleValue();
		} else if (type == short.class || type == Short.class) {
			return number.shortValue();
		} else if (type == byte.class || type == Byte.class) {
			return number.byteValue();
		}
		return value;
	}

	/**
	 * Reads the property through its @Serialized field, else through its getter.
	 */
	public static Object getProperty(Object object, String name) throws ReflectiveOperationException {
		Field field = getSerializedField(object.getClass(), name);
		if (field != null) {
			return field.get(object);
		}
		String suffix = name.substring(0, 1).toUpperCase() + name.substring(1);
		for (Method m : object.getClass().getMethods()) {
			if ((m.getName().equals("get" + suffix) || m.getName().equals("is" + suffix)) && m.getParameterTypes().length == 0) {
				return m.invoke(object);
			}
		}
		throw new NoSuchMethodException("No property '" + name + "' in " + object.getClass().getName());
	}

	/**
	 * Sets the property through its @Serialized field, else through its setter; the value is
	 * converted with convertIfNecessary. Returns false when the object has no such property.
	 */
	public static boolean setProperty(Object object, String name, Object value) throws ReflectiveOperationException {
		Field field = getSerializedField(object.getClass(), name);
		if (field != null) {
			field.set(object, convertIfNecessary(field.getType(), value));
			return true;
		}
		String setter = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
		for (Method m : object.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
				m.invoke(object, convertIfNecessary(m.getParameterTypes()[0], value));
				return true;
			}
		}
		return false;
	}

	private static Field getSerializedField(Class<?> klass, String name) {
		for (; klass != null; klass = klass.getSuperclass()) {
			for (Field f : klass.getDeclaredFields()) {
				if (f.getName().equals(name) && f.getAnnotation(Serialized.class) != null) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		return null;
	}

}
