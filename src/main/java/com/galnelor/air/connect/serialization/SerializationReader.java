/*
 * Turns a stream of tagged values back into Java objects. readValue reads one tag byte and
 * branches on it, recursing into the elements of lists, sets and maps and into the properties of
 * objects. Strings, byte arrays, collections and objects are appended to definitions as they are
 * met. A reference tag carries an index into that list, so the numbering must follow the order in
 * which SerializationWriter defined them. Objects are looked up in the ClassRegistry by name and
 * version and filled in through PropertyUtil, and all values of one message must be read with the
 * same reader.
 */
package com.galnelor.air.connect.serialization;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Reads one message of values written in the wire format. Definitions are numbered in the order
 * their tags appear, so that a reference can stand for an earlier one.
 */
public class SerializationReader {

	private final DataInputStream in;
	private final ClassRegistry classRegistry;
	/**
	 * Index i holds the i-th definition of the message; numbers, dates and null never enter it.
	 */
	private final List<Object> definitions = new ArrayList<Object>();

	public SerializationReader(InputStream in, ClassRegistry classRegistry) {
		this.in = new DataInputStream(in);
		this.classRegistry = classRegistry;
	}

	public Object readValue() throws IOException {
		byte tag = in.readByte();
		switch (tag) {
		case SerializationConstants.TYPE_INT:
			return in.readInt();
		case SerializationConstants.TYPE_LONG:
			return in.readLong();
		case SerializationConstants.TYPE_DOUBLE:
			return in.readDouble();
		case SerializationConstants.TYPE_TIME:
			return new Date(in.readLong());
		case SerializationConstants.TYPE_NULL:
			return null;
		case SerializationConstants.TYPE_REFERENCE:
			// The index refers to a definition read earlier in this message; an index not yet
			// defined makes the list's get throw IndexOutOfBoundsException.
			return definitions.get(in.readInt());
		case SerializationConstants.TYPE_STRING_DEFINITION:
			return define(new String(readBytes(), StandardCharsets.UTF_8));
		case SerializationConstants.TYPE_DATA_DEFINITION:
			return define(readBytes());
		case SerializationConstants.TYPE_ARRAY_DEFINITION:
			// The collection is defined before its elements are read, as in the writer, so a list
			// holding a new string takes one index and the string the next one.
			return readValues(define(new ArrayList<Object>()));
		case SerializationConstants.TYPE_SET_DEFINITION:
			return readValues(define(new LinkedHashSet<Object>()));
		case SerializationConstants.TYPE_DICTIONARY_DEFINITION:
			Map<Object, Object> map = define(new LinkedHashMap<Object, Object>());
			for (int count = in.readInt(); count > 0; count--) {
				Object key = readValue();
				map.put(key, readValue());
			}
			return map;
		case SerializationConstants.TYPE_OBJECT_DEFINITION:
			return readObject();
		default:
			throw new IOException("Unknown type tag " + tag);
		}
	}

	private Object readObject() throws IOException {
		// The slot is reserved before the name is read because the writer defines the object
		// before writing its name; the name string therefore takes the next index, and the slot
		// stays null until the object is built.
		int index = definitions.size();
		definitions.add(null);
		String name = (String) readValue();
		int version = in.readInt();
		Class<?> klass = classRegistry.getClass(name, version);
		if (klass == null) {
			throw new IOException("Unknown serializable class " + name);
		}
		try {
			Object object = klass.getDeclaredConstructor().newInstance();
			// Filled before the properties are read, so a property value that refers back to this
			// object resolves to the new instance.
			definitions.set(index, object);
			for (int count = in.readInt(); count > 0; count--) {
				String property = (String) readValue();
				// Property names the class lacks are skipped, because setProperty then returns
				// false and that result is not checked.
				PropertyUtil.setProperty(object, property, readValue());
			}
			// Called only after every property is set, with the version read from the stream, e.g.
			// 3 for an Item written by the test.
			if (object instanceof SerializationAware) {
				((SerializationAware) object).deserializedVersion(version);
			}
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot deserialize " + name, e);
		}
	}

	private <T> T define(T value) {
		definitions.add(value);
		return value;
	}

	private byte[] readBytes() throws IOException {
		// The length prefix comes from the stream; a negative one makes the allocation throw
		// NegativeArraySizeException.
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}

	private Collection<Object> readValues(Collection<Object> values) throws IOException {
		for (int count = in.readInt(); count > 0; count--) {
			values.add(readValue());
		}
		return values;
	}

}
