package com.galnelor.air.connect.serialization;

/**
 * Implemented by classes that want to be informed on their serialized version.
 */
public interface SerializationAware {

	/**
	 * Called with the version the deserialized object had when it was serialized.
	 * 
	 * @param version
	 */
	void deserializedVersion(int version);
}
