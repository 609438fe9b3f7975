package com.elravo.fzmobile.exceptions;

/**
 * Thrown while something that the portal needs, such as the device id, is not known yet.
 */
public class FzNotReadyException extends Exception {
	public FzNotReadyException(String message) {
		super(message);
	}
}
