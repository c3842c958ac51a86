package com.dorlenex.licensing.internal.loader;

import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.LicenseLocator;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The license location helper class.
 */
public class LicenseLocations {

	/**
	 * Check that the source of a URL is allowed to provide content for licenses.
	 * @param location the URL
	 * @return true if the URL is allowed to provide content for licenses. false otherwise.
	 */
	public static boolean isSafeLocation(URL location) {
		String protocol = location.getProtocol();
		if ("file".equalsIgnoreCase(protocol) || "bundleentry".equalsIgnoreCase(protocol) || "bundle".equalsIgnoreCase(protocol)) {
			// safe
			return true;
		}
		if ("jar".equalsIgnoreCase(protocol) && location.getFile().startsWith("file:/")) {
			// safe
			return true;
		}
		// not safe
		return false;
	}

	/**
	 * Convert a URL string to a URL instance. If the string matches a file path, the URL of the file URI is used.
	 * @param location the URL string
	 * @return the URL
	 * @throws ActivationException if the URL cannot be obtained from the string
	 */
	public static URL getLocationFromUrl(String location) throws ActivationException {
		try {
			File file = new File(location);
			if (file.isFile()) {
				return file.toURI().toURL();
			} else if (file.getParentFile() != null && file.getParentFile().exists()) {
				throw new ActivationException("License file does not exist: " + location);
			} else {
				return new URL(location);
			}
		} catch (MalformedURLException e) {
			throw new ActivationException("Unsupported license location: " + location, e);
		}
	}

	/**
	 * Instantiate a license locator class by its name and retrieve the URL returned by that locator.
	 * @param locatorClassName the class name
	 * @return the URL
	 * @throws ActivationException if the locator class cannot be instantiated or return null.
	 */
	public static URL getLocationFromClass(String locatorClassName) throws ActivationException {
		try {
			Class<?> locatorClass = Class.forName(locatorClassName, false, LicenseLocations.class.getClassLoader());
			if (LicenseLocator.class.isAssignableFrom(locatorClass)) {
				LicenseLocator locator = (LicenseLocator) locatorClass.getDeclaredConstructor().newInstance();
				URL location = locator.getLicenseLocation();
				if (location != null) {
					return location;
				} else {
					throw new ActivationException("License locator returned null: " + locatorClassName);
				}
			} else {
				throw new ActivationException("Class is not a license locator: " + locatorClassName);
			}
		} catch (ActivationException e) {
			throw e; // no need to re-wrap
		} catch (Exception e) {
			throw new ActivationException("License locator is invalid: " + locatorClassName, e);
		}
	}

	private LicenseLocations() {
		// utility
	}

}
