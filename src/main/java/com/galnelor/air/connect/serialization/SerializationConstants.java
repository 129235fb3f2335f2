/*
 * Twelve distinct single-byte ASCII letter tags, one per kind of value named by the constants. The
 * class is package-private, so only code in this package can refer to them.
 */
package com.galnelor.air.connect.serialization;

class SerializationConstants {

	public static final byte TYPE_INT = 'i';
	public static final byte TYPE_LONG = 'l';
	public static final byte TYPE_DOUBLE = 'f';
	public static final byte TYPE_TIME = 't';
	public static final byte TYPE_NULL = 'n';
	public static final byte TYPE_STRING_DEFINITION = 's';
	public static final byte TYPE_DATA_DEFINITION = 'x';
	public static final byte TYPE_ARRAY_DEFINITION = 'a';
	public static final byte TYPE_SET_DEFINITION = 'e';
	public static final byte TYPE_DICTIONARY_DEFINITION = 'd';
	public static final byte TYPE_OBJECT_DEFINITION = 'o';
	public static final byte TYPE_REFERENCE = 'r';

}
