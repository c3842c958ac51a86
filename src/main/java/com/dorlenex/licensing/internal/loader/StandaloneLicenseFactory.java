/*
 * Finds where the application's license lives, rejects the URL unless
 * LicenseLocations.isSafeLocation accepts its protocol, and then opens it and hands the stream to
 * LicenseLoader. The license is looked up first from the dorlenex.license property, then from a
 * locator class named by dorlenex.license.locator, then from a bundled resource.
 */
package com.dorlenex.licensing.internal.loader;

import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.internal.license.License;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class StandaloneLicenseFactory implements LicenseFactory {

	@Override
	public License create() {
		try {
			URL licenseLocation = getLicenseLocation();
			if (licenseLocation == null) {
				throw new ActivationException("The application has no associated license");
			}

			// check protocol
			if (!LicenseLocations.isSafeLocation(licenseLocation)) {
				throw new ActivationException("Invalid license location scheme: " + licenseLocation.getProtocol());
			}

			// load
			InputStream input = licenseLocation.openStream();
			try {
				return new LicenseLoader(input).create();
			} finally {
				// Closing in finally releases the stream even when LicenseLoader throws.
				input.close();
			}

		} catch (IOException e) {
			// Covers failures from both openStream and close.
			throw new ActivationException("Failed to read license content", e);
		}
	}

	URL getLicenseLocation() {
		// A non-empty property always decides the result, because getLocationFromUrl either
		// returns a URL or throws, so later sources are not tried.
		String licenseProperty = System.getProperty("dorlenex.license");
		if (licenseProperty != null && !licenseProperty.isEmpty()) {
			return LicenseLocations.getLocationFromUrl(licenseProperty);
		}
		String locatorProperty = System.getProperty("dorlenex.license.locator");
		if (locatorProperty != null && !locatorProperty.isEmpty()) {
			return LicenseLocations.getLocationFromClass(locatorProperty);
		}
		// Returns null when the resource is absent from the class path, and create then reports
		// that there is no associated license.
		URL bundledLocation = StandaloneLicenseFactory.class.getResource("/dorlenex-license.lic");
		if (bundledLocation != null) {
			return bundledLocation;
		}
		return null;
	}

}
