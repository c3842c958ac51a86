/*
 * Loads a class named in a license through a subclass's findClass and checks it against an
 * expected type. resolve is final, so every resolver applies the same assignability check after
 * its own lookup.
 */
package com.dorlenex.licensing.internal.executor;

import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.internal.license.ClassReference;

/**
 *
 * Verifies and loads classes specified in the license.
 *
 */
public abstract class ClassResolver {

	public final <T> Class<T> resolve(ClassReference reference, Class<T> type) throws ActivationException, ClassNotFoundException {
		Class<?> clazz = findClass(reference);
		// check class is assignable to expected type
		if (!type.isAssignableFrom(clazz)) {
			// A class that exists but has the wrong type is reported as an invalid license, not as
			// a missing class.
			throw new ActivationException(new StringBuilder()
					.append("License is invalid, class does not implement ")
					.append(type.getSimpleName()).toString());
		}
		// The unchecked cast is safe because the assignability check above passed.
		@SuppressWarnings("unchecked")
		Class<T> result = (Class<T>)clazz;
		return result;
	}
	
	abstract Class<?> findClass(ClassReference reference) throws ActivationException, ClassNotFoundException;
}
