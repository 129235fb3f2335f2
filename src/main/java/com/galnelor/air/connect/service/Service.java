package com.galnelor.air.connect.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * All service objects must have this annotation. The name is used for lookup. An empty
 * version list means the service handles any client version.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Service {
	
	String name();
	
	// Versions match exactly and are not ranges. A client version missing from a non-empty list
	// never selects this service.
	int[] version() default {};
	
}
