package com.dorlenex.licensing.internal.executor;

import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.ActivationExecutor;
import com.dorlenex.licensing.internal.Activator;
import com.dorlenex.licensing.internal.license.ClassReference;
import com.dorlenex.licensing.internal.license.License;

/**
 *
 * Instantiates the correct executor after inspecting the license.
 *
 */
public class ActivationExecutorFactory {
	
	/**
	 * Never lets a RuntimeException escape. Since ActivationException is unchecked, any failure
	 * becomes an executor that rethrows it on every activate.
	 */
	public ActivationExecutor create(License license) {
		try {
			ClassResolver classResolver = createClassResolver();
			// perform initial verification before loading dependencies
			new LicenseVerifier(license, classResolver).run();
			if (license.getActivationExecutor() != null) {
				// delegate to the executor class
				ClassReference reference = license.getActivationExecutor();
				return new DelegateActivationExecutor(license, createDelegateActivationExecutor(reference, classResolver));
			} else {
				// default executor
				return new DefaultActivationExecutor(license);
			}
		} catch (RuntimeException e) {
			// capture exception to report error later on activation, preserving the exception type and message
			// invalid activation executor will rethrow an equivalent exception
			return new InvalidActivationExecutor(e);
		}
	}
	
	private ActivationExecutor createDelegateActivationExecutor(ClassReference reference, ClassResolver classResolver) {
		// Checked first so an empty name is reported as a license error rather than a class lookup
		// failure.
		if (reference.getClassName() == null || reference.getClassName().isEmpty()) {
			throw new ActivationException("Missing executor classname in license");
		}
		try {
			// Needs an accessible no-argument constructor. Otherwise the reflective failure below
			// is reported.
			return classResolver.resolve(reference, ActivationExecutor.class).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			// missing dependency
			throw new ActivationException(new StringBuilder()
					.append("Your configuration is invalid, licensing is missing a required class: ")
					.append(reference.getClassName()).toString());
		} catch (ReflectiveOperationException e) {
			// failed to instantiate the verified class
			throw new ActivationException("Failed to instantiate the executor", e);
		} catch (ClassCastException e) {
			// class does not implement the expected interface
			throw new ActivationException("Executor does not implement the expected interface", e);
		}
	}
	
	private ClassResolver createClassResolver() {
		try {
			// Activator refers to OSGi types, so even this check can fail to link when OSGi is
			// absent.
			if (Activator.getContext() == null) {
				// standalone
				return new StandaloneClassResolver();
			} else {
				// OSGi
				return new OsgiClassResolver();
			}
		} catch (NoClassDefFoundError e) {
			// OSGi not available
			return new StandaloneClassResolver();
		}
	}
}
