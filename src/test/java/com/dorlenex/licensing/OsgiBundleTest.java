package com.dorlenex.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts Equinox with this bundle and a contributor bundle whose extension declares a license that
 * the loader must refuse.
 */
class OsgiBundleTest {

	@Test
	void activateFindsTheLicenseThroughTheExtensionPoint(@TempDir Path storage) throws Exception {
		Map<String, String> configuration = new HashMap<>();
		configuration.put("org.osgi.framework.storage", storage.toString());
		configuration.put("org.osgi.framework.storage.clean", "onFirstInit");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			Bundle common = context.installBundle(location(IProgressMonitor.class));
			Bundle registry = context.installBundle(location(IExtensionRegistry.class));
			Bundle licensing = context.installBundle(location(License.class));
			context.installBundle("reference:" + OsgiBundleTest.class.getResource("/contributor/"));
			framework.adapt(FrameworkWiring.class).resolveBundles(null);
			common.start();
			registry.start();
			licensing.start();

			InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
					() -> licensing.loadClass(LicenseService.class.getName()).getMethod("activate", String.class).invoke(null, "feature.a"));
			assertEquals(InvalidLicenseFormatException.class.getName(), thrown.getCause().getClass().getName());
			assertEquals("Failed to decode license content, which is either tampered or partial", thrown.getCause().getMessage());
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	private static String location(Class<?> type) throws Exception {
		return "reference:" + type.getProtectionDomain().getCodeSource().getLocation().toURI();
	}
}
