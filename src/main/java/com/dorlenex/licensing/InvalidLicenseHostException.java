package com.dorlenex.licensing;

/**
 * Exception when the host name used to execute the program does not match the host name specified
 * in the license properties.
 * <p>
 * <b>This class is thread safe.</b>
 */
public class InvalidLicenseHostException extends ActivationException {
	private static final long serialVersionUID = 4975137534847973255L;

	/**
	 * HostNameVerifier builds the message with both the local and licensed host names.
	 */
	public InvalidLicenseHostException(String message) {
		super(message);
	}
}
