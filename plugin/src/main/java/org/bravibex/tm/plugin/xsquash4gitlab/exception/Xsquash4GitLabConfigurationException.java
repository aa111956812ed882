/*
 * Unchecked exception with two constructors: a message alone, or a message with the underlying
 * cause kept for the stack trace.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.exception;

/**
 * A synchronisation's configuration cannot be used.
 */
public class Xsquash4GitLabConfigurationException extends RuntimeException {

	public Xsquash4GitLabConfigurationException(String message) {
		super(message);
	}

	public Xsquash4GitLabConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
