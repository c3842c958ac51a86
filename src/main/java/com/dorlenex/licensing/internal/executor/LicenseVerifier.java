/*
 * Runs the checks that must pass before a license's executor is built: host name, start date, end
 * date, then every listed dependency class. Each failure is an unchecked ActivationException or
 * subtype thrown out of run, which ActivationExecutorFactory turns into an executor that replays
 * it. The checks run in a fixed order, and the first failure stops the rest.
 */
package com.dorlenex.licensing.internal.executor;

import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.ActivationExecutor;
import com.dorlenex.licensing.ExpiredLicenseException;
import com.dorlenex.licensing.HostNameVerifier;
import com.dorlenex.licensing.internal.license.ClassReference;
import com.dorlenex.licensing.internal.license.License;

import java.text.DateFormat;
import java.util.Date;

/**
 *
 * Verifies that:
 * <ul>
 * <li>Host name is valid</li>
 * <li>License dates are still valid</li>
 * <li>Class dependencies are available in classpath</li>
 * </ul>
 *
 */
class LicenseVerifier implements Runnable {
	
	private final License license;
	private final ClassResolver classResolver;
	
	LicenseVerifier(License license, ClassResolver classResolver) {
		this.license = license;
		this.classResolver = classResolver;
	}

	@Override
	public void run() {
		// The host check comes first, so a wrong machine is reported before date or classpath
		// problems.
		verifyHostName(); // instantiate host name verifier
		verifyStartDate();
		verifyEndDate();
		verifyDependencies();
	}
	
	private void verifyHostName() {
		String licenseHostName = license.getHostName();
		if (licenseHostName == null || licenseHostName.isEmpty()) {
			// no host name restriction in license, always activated
			return;
		}
		// Without a verifier reference in the license, the built-in HostNameVerifier is used, and
		// the license host string is passed to it as the activation argument.
		ActivationExecutor verifier = createHostNameVerifier(license.getHostNameVerifier(), classResolver);
		verifier.activate(licenseHostName);
	}

	private ActivationExecutor createHostNameVerifier(ClassReference reference, ClassResolver classResolver) {
		if (reference == null) {
			// use default verifier object
			return new HostNameVerifier();
		}
		if (reference.getClassName() == null || reference.getClassName().isEmpty()) {
			throw new ActivationException("Missing host name verifier classname in license");
		}
		try {
			// A named verifier must be assignable to ActivationExecutor and have a no-argument
			// constructor. Failures to find or create it are wrapped with a message naming the
			// verifier.
			return classResolver.resolve(reference, ActivationExecutor.class).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			// missing dependency
			throw new ActivationException(new StringBuilder()
					.append("Your configuration is invalid, licensing is missing a required class: ")
					.append(reference.getClassName()).toString());
		} catch (ReflectiveOperationException e) {
			// failed to instantiate the verified class
			throw new ActivationException("Failed to instantiate the host name verifier", e);
		} catch (ClassCastException e) {
			// class does not implement the expected interface
			throw new ActivationException("Host name verifier does not implement the expected interface", e);
		}
	}
	
	private void verifyStartDate() {
		// verify start date
		if (license.getStartDate() > System.currentTimeMillis()) {
			// Start dates of zero or below can never exceed the current time, so they impose no
			// restriction. This failure is a plain ActivationException, unlike the end-date
			// failure.
			String startDate = DateFormat.getDateTimeInstance().format(new Date(license.getStartDate()));
			throw new ActivationException(new StringBuilder()
					.append("Your license is only valid starting at ")
					.append(startDate).toString());
		}
	}
	
	private void verifyEndDate() {
		// verify expiration date
		if (license.getEndDate() > 0 && license.getEndDate() < System.currentTimeMillis()) {
			// The expiration is thrown as ExpiredLicenseException with its date, so
			// InvalidActivationExecutor can replay it with the same type.
			String endDate = DateFormat.getDateTimeInstance().format(new Date(license.getEndDate()));
			throw new ExpiredLicenseException(new StringBuilder()
					.append("Your license is expired since ")
					.append(endDate).toString(), license.getEndDate());
		}
	}

	private void verifyDependencies() {
		for (ClassReference dependency : license.getDependencies()) {
			verifyDependency(dependency);
		}
	}
	
	private void verifyDependency(ClassReference dependency) {
		if (dependency.getClassName() == null || dependency.getClassName().isEmpty()) {
			throw new ActivationException("License is invalid, missing classname for a dependency");
		}
		try {
			// Resolving against Object only proves the class can be found, because any class
			// passes that assignability check. ActivationException from the resolver, for example
			// a missing OSGi bundle, propagates unchanged.
			classResolver.resolve(dependency, Object.class);
		} catch (ClassNotFoundException e) {
			// missing dependency
			throw new ActivationException(new StringBuilder()
					.append("Your configuration is invalid, licensing is missing a required class: ")
					.append(dependency.getClassName()).toString());
		}
	}
}
