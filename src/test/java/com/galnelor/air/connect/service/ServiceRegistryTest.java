/*
 * Registers three annotated services in one ServiceRegistry and checks how invokeMethod picks a
 * class by the client's version, passing each call's arguments as an Object array.
 */
package com.galnelor.air.connect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ServiceRegistryTest {

	/**
	 * Serves clients of versions 1 and 2, and its float parameter receives the double 3.0 that the
	 * tests pass.
	 */
	@Service(name = "calc", version = { 1, 2 })
	public static class OldCalc {
		@ServiceMethod
		public float half(float value) {
			return value / 2;
		}
	}

	@Service(name = "calc", version = 5)
	public static class NewCalc {
		@ServiceMethod
		public String half(float value) {
			return "new";
		}
	}

	@Service(name = "echo")
	public static class Echo {
		@ServiceMethod(name = "echo")
		public String echoValue(String value) {
			return value;
		}
	}

	private final ServiceRegistry registry = new ServiceRegistry();

	/**
	 * Returns the class of the RuntimeException thrown by a call with the single argument 3.0, or
	 * null if the call succeeds.
	 */
	private Class<?> errorOf(int clientVersion, String serviceName, String method) {
		try {
			registry.invokeMethod(clientVersion, serviceName, method, new Object[] { 3.0 });
			return null;
		} catch (RuntimeException e) {
			return e.getClass();
		}
	}

	@Test
	void versionRules() {
		registry.registerService(new OldCalc());
		registry.registerService(new NewCalc());
		registry.registerService(new Echo());
		assertEquals(1.5f, registry.invokeMethod(2, "calc", "half", new Object[] { 3.0 }));
		assertEquals("new", registry.invokeMethod(5, "calc", "half", new Object[] { 3.0 }));
		assertEquals("x", registry.invokeMethod(99, "echo", "echo", new Object[] { "x" }));
		// Version 3 is above OldCalc's versions and below NewCalc's 5, so the client is too old,
		// while 7 is above every registered version.
		assertEquals(ClientTooOldException.class, errorOf(3, "calc", "half"));
		assertEquals(ServerTooOldException.class, errorOf(7, "calc", "half"));
		assertEquals(ServerTooOldException.class, errorOf(2, "unknown", "half"));
		assertEquals(IllegalStateException.class, errorOf(2, "calc", "double"));
	}

}
