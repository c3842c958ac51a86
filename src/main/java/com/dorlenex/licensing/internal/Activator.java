/*
 * Keeps the OSGi bundle context in a static holder while the bundle runs, and clears it on stop,
 * so a null context signals standalone use to callers elsewhere.
 */
package com.dorlenex.licensing.internal;

import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 *
 * Caches the OSGi bundle context using the Activator life cycle.
 *
 */
public class Activator implements BundleActivator {

	private static AtomicReference<BundleContext> context = new AtomicReference<>();

	public static BundleContext getContext() {
		return context.get();
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		context.set(bundleContext);
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		context.set(null);
	}

}
