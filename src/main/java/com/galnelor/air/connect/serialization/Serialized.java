package com.galnelor.air.connect.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Any method or field marked with this annotation will be considered 'serialized'. Methods must be
 * getters (getXxx or isXxx) without parameters and with a non-void return type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface Serialized {
}
