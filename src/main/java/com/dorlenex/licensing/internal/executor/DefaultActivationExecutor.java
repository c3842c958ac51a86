/*
 * Accepts an activation key only if the license lists it, then rechecks the expiration date on
 * every call, so a long-running process stops activating once the end date passes.
 */
package com.dorlenex.licensing.internal.executor;

import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.ActivationExecutor;
import com.dorlenex.licensing.ExpiredLicenseException;
import com.dorlenex.licensing.NoSuchActivationKeyException;
import com.dorlenex.licensing.internal.license.License;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Default implementation to verify if activation key is valid and if license is still valid.
 *
 */
class DefaultActivationExecutor implements ActivationExecutor {
	
	private final Set<String> validActivationKeys;
	private final long licenseEndDate;
	
	DefaultActivationExecutor(License license) {
		// Copied into a set for fast lookups; duplicate keys collapse, and the keys are fixed at
		// construction.
		this.validActivationKeys = new HashSet<>(license.getActivationKeys());
		this.licenseEndDate = license.getEndDate();
	}

	@Override
	public void activate(String activationKey) throws ActivationException {
		// verify activation key
		if (!validActivationKeys.contains(activationKey)) {
			// The key is checked first, so an unknown key reports NoSuchActivationKeyException
			// even when the license has also expired.
			throw new NoSuchActivationKeyException(new StringBuilder()
					.append("You do not have a license for this feature: ")
					.append(activationKey).toString(), activationKey);
		}
		// verify license again
		if (licenseEndDate > 0 && licenseEndDate < System.currentTimeMillis()) {
			// An end date of zero or below means no expiration, so the check only triggers for a
			// positive date already in the past.
			String endDate = DateFormat.getDateTimeInstance().format(new Date(licenseEndDate));
			throw new ExpiredLicenseException(new StringBuilder()
					.append("Your license is expired since ")
					.append(endDate).toString(), licenseEndDate);
		}
	}
}
