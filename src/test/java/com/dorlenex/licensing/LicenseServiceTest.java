/*
 * Tests where LicenseService.activate finds the application's license: the dorlenex.license
 * property (a path or a URL), the dorlenex.license.locator property naming a LicenseLocator class,
 * or a dorlenex-license.lic resource on the class path. It also covers the refusal each missing or
 * bad source gives. Both properties are cleared after every test, so one test's source never leaks
 * into the next.
 */
package com.dorlenex.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every license given here is one that the loader must refuse: reaching the loader's refusal shows
 * that the license was found.
 */
class LicenseServiceTest {

	/**
	 * This license cannot be decoded, so an InvalidLicenseFormatException carrying DECODING_FAILED
	 * shows that it was found.
	 */
	private static final URL REFUSED_LICENSE = LicenseServiceTest.class.getResource("/contributor/license.lic");
	private static final String DECODING_FAILED = "Failed to decode license content, which is either tampered or partial";

	/**
	 * A public static nested class, so it can be named in the locator property through getName().
	 */
	public static class RefusedLicenseLocator implements LicenseLocator {
		@Override
		public URL getLicenseLocation() {
			return REFUSED_LICENSE;
		}
	}

	/**
	 * Triggers the refusal for a locator that gives no location.
	 */
	public static class NullLocator implements LicenseLocator {
		@Override
		public URL getLicenseLocation() {
			return null;
		}
	}

	@AfterEach
	void clearProperties() {
		System.clearProperty("dorlenex.license");
		System.clearProperty("dorlenex.license.locator");
	}

	@Test
	void activateReadsTheLicenseNamedByTheProperty() throws Exception {
		// The first check uses a plain file path and the second a file: URL string; both reach the
		// license.
		System.setProperty("dorlenex.license", Paths.get(REFUSED_LICENSE.toURI()).toString());
		assertRefused(InvalidLicenseFormatException.class, DECODING_FAILED);

		System.setProperty("dorlenex.license", REFUSED_LICENSE.toString());
		assertRefused(InvalidLicenseFormatException.class, DECODING_FAILED);
	}

	@Test
	void activateReadsTheLicenseOfTheLocatorProperty() {
		System.setProperty("dorlenex.license.locator", RefusedLicenseLocator.class.getName());
		assertRefused(InvalidLicenseFormatException.class, DECODING_FAILED);
	}

	@Test
	void activateReadsTheBundledLicense(@TempDir Path resources) throws Exception {
		// Only the bundled resource name is used, so the properties play no part.
		Files.copy(Paths.get(REFUSED_LICENSE.toURI()), resources.resolve("dorlenex-license.lic"));
		URL classes = LicenseService.class.getProtectionDomain().getCodeSource().getLocation();
		// A new loader whose parent is the platform loader loads LicenseService again and sees
		// only this folder's resources. Because its classes differ from the test's, the call is
		// made by reflection and the cause is compared by class name.
		try (URLClassLoader application = new URLClassLoader(new URL[] {classes, resources.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
			InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
					() -> application.loadClass(LicenseService.class.getName()).getMethod("activate", String.class).invoke(null, "feature.a"));
			assertEquals(InvalidLicenseFormatException.class.getName(), thrown.getCause().getClass().getName());
		}
	}

	@Test
	void activateRefusesMissingOrUnsafeLocations(@TempDir Path folder) {
		// With no property set and no bundled license on the test class path, activation is
		// refused for having no license.
		assertRefused(ActivationException.class, "The application has no associated license");

		String missing = folder.resolve("missing.lic").toString();
		System.setProperty("dorlenex.license", missing);
		assertRefused(ActivationException.class, "License file does not exist: " + missing);

		// An http location is refused by its scheme, and the message names that scheme.
		System.setProperty("dorlenex.license", "http://localhost/dorlenex-license.lic");
		assertRefused(ActivationException.class, "Invalid license location scheme: http");
	}

	@Test
	void activateRefusesInvalidLocators() {
		// File is loadable but does not implement LicenseLocator.
		System.setProperty("dorlenex.license.locator", File.class.getName());
		assertRefused(ActivationException.class, "Class is not a license locator: java.io.File");

		System.setProperty("dorlenex.license.locator", NullLocator.class.getName());
		assertRefused(ActivationException.class, "License locator returned null: " + NullLocator.class.getName());
	}

	/**
	 * Compares the exact class, since InvalidLicenseFormatException is itself an
	 * ActivationException and assertThrows would accept either.
	 */
	private static void assertRefused(Class<? extends ActivationException> type, String message) {
		ActivationException thrown = assertThrows(ActivationException.class, () -> LicenseService.activate("feature.a"));
		assertEquals(type, thrown.getClass());
		assertEquals(message, thrown.getMessage());
	}
}
