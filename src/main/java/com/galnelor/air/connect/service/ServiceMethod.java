package com.galnelor.air.connect.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If a method is annotated with this, it will be available through the remoting API. If it's not annotated, then
 * methods cannot be invoked from the client.
 * 
 * A method is chosen when its version list contains the client version. A method with an empty version list
 * can be accessed on any client version.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface ServiceMethod {

	/**
	 * When not defined, method name is used for lookup.
	 * 
	 * @return the lookup name of the method
	 */
	String name() default "";

	// Versions match exactly. Among methods sharing a lookup name, the first one listing the
	// client version wins. Failing that, the last one without versions wins.
	int[] version() default {};

}
