package com.galnelor.air.connect.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks classes whose instances are sent over the wire in a remoting connection.
 * 
 * The name parameter is mandatory and represents the class on both ends of the wire.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Serializable {

	/**
	 * @return internal name of this serializable class
	 */
	String name();

	/**
	 * If not supplied, the version is -1.
	 * 
	 * @return the version of this serialized object
	 */
	int version() default -1;

	/**
	 * The versions on which this object should be deserialized. Empty by default.
	 * 
	 * @return the deserialization versions
	 */
	int[] deserializeVersions() default {};
	
}
