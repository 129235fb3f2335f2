/*
 * Checks that values written by SerializationWriter come back unchanged from SerializationReader,
 * and that ClassRegistry picks classes by version. Item and OldItem share the serialized name
 * "Item": Item carries version 3, while OldItem lists deserializeVersions 1 and 2. Item's name is
 * a @Serialized field, and its ratio is a property read through an annotated getter and set
 * through a setter. Its version only records what deserializedVersion receives.
 */
package com.galnelor.air.connect.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class SerializationTest {

	@Serializable(name = "Item", version = 3)
	public static class Item implements SerializationAware {
		@Serialized
		private String name;
		/**
		 * Written as a double and set back through setRatio, whose float parameter type makes
		 * convertIfNecessary narrow it.
		 */
		private float ratio;
		/**
		 * Not serialized; only deserializedVersion sets it.
		 */
		private int version;

		@Serialized
		public float getRatio() {
			return ratio;
		}

		public void setRatio(float ratio) {
			this.ratio = ratio;
		}

		public void deserializedVersion(int version) {
			this.version = version;
		}
	}

	@Serializable(name = "Item", deserializeVersions = { 1, 2 })
	public static class OldItem {
	}

	/**
	 * Both classes are under the one name "Item", so which one a lookup returns depends on the
	 * version.
	 */
	private static ClassRegistry registry() {
		ClassRegistry registry = new ClassRegistry();
		registry.registerClass(Item.class);
		registry.registerClass(OldItem.class);
		return registry;
	}

	@Test
	void roundTripOfEveryTag() throws IOException {
		Item item = new Item();
		item.name = "first";
		item.ratio = 0.5f;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// One writer writes all the values, so definitions are numbered across the whole sequence,
		// and the reader must read them in the same order.
		SerializationWriter writer = new SerializationWriter(out);
		Object[] values = { 7, 8L, 2.5, new Date(1234), null, "text", new byte[] { 1, 2 }, Arrays.asList(item, item),
				new LinkedHashSet<Object>(Arrays.asList("a", "b")), Collections.singletonMap("key", 1) };
		for (Object value : values) {
			writer.writeValue(value);
		}
		SerializationReader reader = new SerializationReader(new ByteArrayInputStream(out.toByteArray()), registry());
		assertEquals(7, reader.readValue());
		assertEquals(8L, reader.readValue());
		assertEquals(2.5, reader.readValue());
		assertEquals(new Date(1234), reader.readValue());
		assertNull(reader.readValue());
		assertEquals("text", reader.readValue());
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) reader.readValue());
		List<?> items = (List<?>) reader.readValue();
		Item read = (Item) items.get(0);
		// The second element was written as a reference, so it must be the same instance.
		assertSame(read, items.get(1));
		assertEquals("first", read.name);
		assertEquals(0.5f, read.ratio);
		// The version comes from the stream, that is, from Item's annotation version 3.
		assertEquals(3, read.version);
		assertEquals(values[8], (Set<?>) reader.readValue());
		assertEquals(values[9], (Map<?, ?>) reader.readValue());
	}

	@Test
	void classRegistryAndErrors() throws IOException {
		ClassRegistry registry = registry();
		// Version 2 is listed by OldItem; version 7 is listed by neither class and is expected to
		// fall back to Item.
		assertSame(OldItem.class, registry.getClass("Item", 2));
		assertSame(Item.class, registry.getClass("Item", 7));
		try {
			registry.registerClass(String.class);
			fail("a class without @Serializable was registered");
		} catch (IllegalArgumentException expected) {
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new SerializationWriter(out).writeValue(new Item());
		try {
			// A registry without Item cannot create the object, and the error message must name
			// the class.
			new SerializationReader(new ByteArrayInputStream(out.toByteArray()), new ClassRegistry()).readValue();
			fail("an unknown class was read");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("Item"));
		}
		try {
			// Boolean matches no branch of writeDefinition, so the writer must throw.
			new SerializationWriter(out).writeValue(Boolean.TRUE);
			fail("a Boolean was written");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("java.lang.Boolean"));
		}
	}

}
