package com.dorlenex.licensing;

/**
 * Thrown when a license is incorrectly formed.
 * <p>
 * <b>This class is thread safe.</b>
 */
public class InvalidLicenseFormatException extends ActivationException {
	private static final long serialVersionUID = 2497027267901589867L;

	/**
	 * Always takes a cause, so the underlying failure stays attached.
	 */
	public InvalidLicenseFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
