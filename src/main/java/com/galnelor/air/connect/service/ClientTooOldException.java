package com.galnelor.air.connect.service;

/**
 * When client makes a service call and there are only functions with newer version, this exception is thrown. Probably your
 * client version is too old.
 * 
 */
public class ClientTooOldException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown without a message when the highest version on offer exceeds the client version.
	 */
	public ClientTooOldException() {
	}

	public ClientTooOldException(String message) {
		super(message);
	}

}
