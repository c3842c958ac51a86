package com.dorlenex.licensing.internal.executor;

import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.internal.Activator;
import com.dorlenex.licensing.internal.license.ClassReference;

import org.osgi.framework.Bundle;

/**
 *
 * Resolves a class that is located as part of an OSGi bundle.
 *
 */
class OsgiClassResolver extends ClassResolver {

	@Override
	protected Class<?> findClass(ClassReference reference) throws ActivationException, ClassNotFoundException {
		// Under OSGi every reference must name a bundle, because the class is loaded through that
		// bundle.
		if (reference.getBundle() == null || reference.getBundle().isEmpty()) {
			throw new ActivationException(new StringBuilder()
					.append("Invalid license, missing bundle for: ").append(reference.getClassName()).toString());
		}
		// resolve bundle name
		Bundle bundle = getBundle(reference.getBundle());
		if (bundle == null) {
			// missing dependency
			throw new ActivationException(new StringBuilder()
					.append("Your configuration is invalid, licensing is missing a required bundle: ")
					.append(reference.getBundle()).toString());
		}
		// A class missing from a found bundle surfaces as ClassNotFoundException for the caller to
		// report.
		return bundle.loadClass(reference.getClassName());
	}

	/**
	 * Retrieves an existing bundle with OSGi.
	 * @param symbolicName the bundle name, such as "com.mycompany.mybundle"
	 * @return null if no bundle is found with this symbolic name
	 */
	private static Bundle getBundle(String symbolicName) {
		// Scans all installed bundles, and the first with a matching symbolic name wins. This
		// relies on the context being non-null, which the factory checked when choosing this
		// resolver.
		for (Bundle bundle : Activator.getContext().getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		return null;
	}

}
