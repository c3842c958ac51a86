/*
 * Replays a failure captured during executor creation on every activation, throwing a fresh
 * exception each time instead of rethrowing the stored one.
 */
package com.dorlenex.licensing.internal.executor;

import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.ActivationExecutor;
import com.dorlenex.licensing.ExpiredLicenseException;
import com.dorlenex.licensing.InvalidLicenseHostException;

/**
 *
 * Activation executor which unconditionally throws an exception equivalent to the one provided at construction.
 *
 */
class InvalidActivationExecutor implements ActivationExecutor {
	
	private final RuntimeException exception;

	InvalidActivationExecutor(RuntimeException exception) {
		this.exception = exception;
	}

	@Override
	public void activate(String activationKey) throws ActivationException {
		// display the original exception
		if (exception instanceof ExpiredLicenseException) {
			// Keeps the subtype and expiration date, so callers catching ExpiredLicenseException
			// still see the date.
			ExpiredLicenseException expiredException = (ExpiredLicenseException)exception;
			throw new ExpiredLicenseException(expiredException.getMessage(), expiredException.getExpirationDate().getTime());
		} else if (exception instanceof InvalidLicenseHostException) {
			throw new InvalidLicenseHostException(exception.getMessage());
		} else {
			// Any other failure collapses to a plain ActivationException carrying the original
			// message and the original's cause, not the original itself.
			throw new ActivationException(exception.getMessage(), exception.getCause());
		}
	}
}
