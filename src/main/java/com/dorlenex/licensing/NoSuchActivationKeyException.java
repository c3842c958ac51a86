package com.dorlenex.licensing;

import java.util.Objects;

/**
 * Exception when a non-existing activation key is used.
 * <p>
 * <b>This class is thread safe.</b>
 */
public class NoSuchActivationKeyException extends ActivationException {
	private static final long serialVersionUID = -8111118575407635105L;

	private final String activationKey;
	
	public NoSuchActivationKeyException(String message, String activationKey) {
		super(message);
		// A null key fails at construction, so getActivationKey never returns null.
		this.activationKey = Objects.requireNonNull(activationKey);
	}

	public String getActivationKey() {
		return activationKey;
	}
}
