/*
 * A checked exception that carries only a message, with no cause.
 */
package com.ralvavia.ephsp;

/**
 * Error raised by the app's API parsers.
 */
public class AppException extends Exception {

	public AppException(String pMessage) {
		super(pMessage);
	}
}
