package com.dorlenex.licensing;

/**
 * Exception when an activation is refused: the license is missing, unreadable or invalid, or it
 * does not allow the activation key.
 * <p>
 * It is unchecked, so factories and locators may throw it without declaring it.
 * <p>
 * <b>This class is thread safe.</b>
 */
public class ActivationException extends RuntimeException {
	private static final long serialVersionUID = 6207384811264735128L;

	public ActivationException(String message) {
		super(message);
	}

	/**
	 * The cause may be null.
	 */
	public ActivationException(String message, Throwable cause) {
		super(message, cause);
	}
}
