package org.core.exceptions;

/**
 * Thrown when the message bus driver cannot connect to the broker.
 */
public class MessageBusDriverException extends Exception {
	private static final long serialVersionUID = 1L;

	public MessageBusDriverException(String message, Throwable cause) {
		super(message, cause);
	}
}
