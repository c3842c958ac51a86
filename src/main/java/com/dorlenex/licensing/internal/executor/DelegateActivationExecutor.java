/*
 * Chains two activation checks: the inherited license check runs first, and the wrapped executor
 * receives the same key only if that check returns without throwing.
 */
package com.dorlenex.licensing.internal.executor;

import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.ActivationExecutor;
import com.dorlenex.licensing.internal.license.License;

public class DelegateActivationExecutor extends DefaultActivationExecutor {
	
	private final ActivationExecutor delegate;
	
	/**
	 * Package-private, so only classes in this package can create one.
	 */
	DelegateActivationExecutor(License license, ActivationExecutor delegate) {
		super(license);
		this.delegate = delegate;
	}
	
	@Override
	public void activate(String activationKey) throws ActivationException {
		super.activate(activationKey);
		this.delegate.activate(activationKey);
	}

}
