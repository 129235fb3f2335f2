/*
 * Turns Java values into the tagged format that SerializationReader reads. Numbers, dates and null
 * are written inline. Strings, byte arrays, lists and object arrays, sets, maps and @Serializable
 * objects become definitions, numbered in the order they are first written. A value this writer
 * has already defined is written as a reference tag with its number instead. Elements, map entries
 * and object properties go back through writeValue, so nesting and sharing work at any depth, and
 * one writer must write a whole message to keep the numbering.
 */
package com.galnelor.air.connect.serialization;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes one message of values in the wire format: a tag byte of SerializationConstants, then
 * the value. A definition already written in this message is written again as a reference.
 */
public class SerializationWriter {

	private final DataOutputStream out;
	/**
	 * An identity map: two equal but distinct strings get separate definitions, while the same
	 * instance written twice becomes a reference.
	 */
	private final Map<Object, Integer> definitions = new IdentityHashMap<Object, Integer>();

	public SerializationWriter(OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	public void writeValue(Object value) throws IOException {
		if (value == null) {
			out.writeByte(SerializationConstants.TYPE_NULL);
		} else if (value instanceof Integer) {
			out.writeByte(SerializationConstants.TYPE_INT);
			out.writeInt((Integer) value);
		} else if (value instanceof Long) {
			out.writeByte(SerializationConstants.TYPE_LONG);
			out.writeLong((Long) value);
		} else if (value instanceof Double || value instanceof Float) {
			out.writeByte(SerializationConstants.TYPE_DOUBLE);
			out.writeDouble(((Number) value).doubleValue());
		} else if (value instanceof Date) {
			out.writeByte(SerializationConstants.TYPE_TIME);
			out.writeLong(((Date) value).getTime());
		} else if (definitions.containsKey(value)) {
			out.writeByte(SerializationConstants.TYPE_REFERENCE);
			out.writeInt(definitions.get(value));
		} else {
			writeDefinition(value);
		}
	}

	private void writeDefinition(Object value) throws IOException {
		if (value instanceof String) {
			define(value, SerializationConstants.TYPE_STRING_DEFINITION);
			writeBytes(((String) value).getBytes(StandardCharsets.UTF_8));
		} else if (value instanceof byte[]) {
			define(value, SerializationConstants.TYPE_DATA_DEFINITION);
			writeBytes((byte[]) value);
		} else if (value instanceof List || value instanceof Object[]) {
			define(value, SerializationConstants.TYPE_ARRAY_DEFINITION);
			writeValues(value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value));
		} else if (value instanceof Set) {
			define(value, SerializationConstants.TYPE_SET_DEFINITION);
			writeValues((Set<?>) value);
		} else if (value instanceof Map) {
			define(value, SerializationConstants.TYPE_DICTIONARY_DEFINITION);
			// The size comes first, then key and value pairs; the reader puts them into a
			// LinkedHashMap in this order.
			out.writeInt(((Map<?, ?>) value).size());
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				writeValue(entry.getKey());
				writeValue(entry.getValue());
			}
		} else if (value.getClass().getAnnotation(Serializable.class) != null) {
			// Defined before its name is written, so the object's number comes before that of its
			// name string; SerializationReader.readObject reserves its slot in the same order.
			define(value, SerializationConstants.TYPE_OBJECT_DEFINITION);
			Serializable annotation = value.getClass().getAnnotation(Serializable.class);
			// The name goes through writeValue, so a name string instance that was already written
			// becomes a reference.
			writeValue(annotation.name());
			out.writeInt(annotation.version());
			Set<String> properties = SerializableUtil.getSerializableProperties(value);
			// The count goes before the pairs so that the reader knows how many name and value
			// pairs to take.
			out.writeInt(properties.size());
			for (String property : properties) {
				writeValue(property);
				try {
					writeValue(PropertyUtil.getProperty(value, property));
				} catch (ReflectiveOperationException e) {
					throw new IOException("Cannot read property '" + property + "' of " + value.getClass().getName(), e);
				}
			}
		} else {
			// Any other class, e.g. Boolean, fails here before anything has been written for it.
			throw new IOException("Cannot serialize value of class " + value.getClass().getName());
		}
	}

	private void define(Object value, byte tag) throws IOException {
		// The number is the map size before insertion, so the first definition is 0 and the second
		// 1, the same indexes the reader's list gives them.
		definitions.put(value, definitions.size());
		out.writeByte(tag);
	}

	private void writeBytes(byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private void writeValues(Collection<?> values) throws IOException {
		out.writeInt(values.size());
		for (Object v : values) {
			writeValue(v);
		}
	}

}
