package com.dorlenex.licensing.internal.executor;

import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.internal.license.ClassReference;

/**
 *
 * Resolves a class that is located in the standalone Java classpath.
 *
 */
class StandaloneClassResolver extends ClassResolver {

	@Override
	public Class<?> findClass(ClassReference reference) throws ActivationException, ClassNotFoundException {
		// Loads without initializing the class, so static initializers do not run during
		// verification.
		return Class.forName(reference.getClassName(), false, getClass().getClassLoader());
	}

}
