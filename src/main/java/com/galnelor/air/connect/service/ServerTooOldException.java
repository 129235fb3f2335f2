package com.galnelor.air.connect.service;

/**
 * When client makes a service call and there are only functions with older version, this exception is thrown. Probably your
 * server version is too old.
 * 
 */
public class ServerTooOldException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown without a message for an unknown service name, or when no offered version is above
	 * the client's.
	 */
	public ServerTooOldException() {
	}

	public ServerTooOldException(String message) {
		super(message);
	}

}
