package com.dorlenex.licensing;

import java.util.Date;

/**
 * Exception when the license is expired.
 * <p>
 * The license expiration date is available through {@link #getExpirationDate()}.
 * <p>
 * <b>This class is thread safe.</b>
 */
public class ExpiredLicenseException extends ActivationException {
	private static final long serialVersionUID = -8878287867144422631L;

	/**
	 * Stored as epoch milliseconds rather than a Date, so each call to the getter builds a new
	 * Date that callers may change freely.
	 */
	private final long expirationDate;
	
	public ExpiredLicenseException(String message, long expirationDate) {
		super(message);
		this.expirationDate = expirationDate;
	}
	
	public Date getExpirationDate() {
		return new Date(expirationDate);
	}
}
