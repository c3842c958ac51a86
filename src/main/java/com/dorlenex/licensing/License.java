package com.dorlenex.licensing;

import com.dorlenex.licensing.internal.executor.ActivationExecutorFactory;
import com.dorlenex.licensing.internal.loader.LicenseLoader;

import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Represents a license, with its properties and activation keys.
 * <p>
 * <b>This class is immutable and thread safe.</b>
 */
public class License {
	
	/**
	 * Reads a license from its content.
	 * @param licenseContent original license content.
	 * @return the license
	 * @throws ActivationException if the license cannot be loaded
	 */
	public static License read(InputStream licenseContent) throws ActivationException {
		// Null input is rejected as an argument error before any loading starts.
		if (licenseContent == null) {
			 throw new IllegalArgumentException("InputStream must not be null");
		}
		return new License(new LicenseLoader(licenseContent).create());
	}
	
	private final com.dorlenex.licensing.internal.license.License license;

	private License(com.dorlenex.licensing.internal.license.License license) {
		this.license = license;
	}

	/**
	 * Returns the host name for which the license is valid.
	 */
	public Optional<String> getHostName() {
		String hostName = license.getHostName();
		if (hostName == null || hostName.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(hostName);
	}
	
	/**
	 * Returns the license start date.
	 * Empty if no license date was specified at creation.
	 */
	public Optional<Date> getStartDate() {
		long date = license.getStartDate();
		// Zero or a negative value means no start date was set.
		if (date <= 0) {
			return Optional.empty();
		}
		return Optional.of(new Date(date));
	}
	
	/**
	 * Returns the license end date.
	 * Empty if no license date was specified at creation.
	 */
	public Optional<Date> getExpirationDate() {
		long date = license.getEndDate();
		// Zero or a negative value means no end date was set.
		if (date <= 0) {
			return Optional.empty();
		}
		return Optional.of(new Date(date));
	}
	
	/**
	 * Returns true if the expiration date is passed when you call this method. False will be returned if no
	 * expiration date is defined in the license or if this date was not reached yet.
	 */
	public boolean isExpired() {
		Optional<Date> expirationOptional = getExpirationDate();
		if (expirationOptional.isPresent()) {
			// Compares UTC calendar days, not instants. A license ending during a day stays
			// unexpired until that UTC day ends. End day 19000 with today 19001 gives -1, so it is
			// expired.
			long daysExpiration = getDaysExpiration(expirationOptional.get());
			long daysNow = getDaysNow();
			long daysDiff = daysExpiration - daysNow;
			if (daysDiff < 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Get the number of days left before the expiration of the license.
	 * Returns 0 if the license is already expired or empty if no expiration date is defined.
	 */
	public Optional<Integer> getDaysBeforeExpiration() {
		Optional<Date> expirationOptional = getExpirationDate();
		if (expirationOptional.isPresent()) {
			long daysExpiration = getDaysExpiration(expirationOptional.get());
			long daysNow = getDaysNow();
			// End day 19005 with today 19000 gives 5. Expiring today gives 0, the same as already
			// expired.
			long daysDiff = daysExpiration - daysNow;
			if (daysDiff < 0) {
				return Optional.of(0);
			}
			return Optional.of((int) daysDiff);
		}
		return Optional.empty();
	}

	private long getDaysExpiration(Date date) {
		return toUtcEpochDay(date.getTime());
	}

	private long getDaysNow() {
		return toUtcEpochDay(System.currentTimeMillis());
	}

	/**
	 * Truncates to the UTC date so both sides share a day boundary whatever the default time zone.
	 */
	private long toUtcEpochDay(long epochMilli) {
		return Instant.ofEpochMilli(epochMilli)
		.atZone(ZoneOffset.UTC)
		.toLocalDate()
		.toEpochDay();
	}

	/**
	 * Returns the list of activation keys in the license.
	 */
	public List<String> getActivationKeys() {
		// Read-only view, so callers cannot change the license's keys.
		return Collections.unmodifiableList(license.getActivationKeys());
	}
	
	/**
	 * Returns license properties.
	 */
	public Map<String, String> getProperties() {
		return Collections.unmodifiableMap(license.getProperties());
	}
	
	/**
	 * Returns the executor corresponding to this license.
	 */
	public ActivationExecutor createActivationExecutor() {
		// Builds a new executor on every call. Verification failures do not throw here; they are
		// raised by the executor's activate.
		return new ActivationExecutorFactory().create(license);
	}
}
