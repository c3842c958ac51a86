/*
 * Runs the licensing bundle inside an OSGi framework found through ServiceLoader, together with
 * the Eclipse common and registry bundles. It also installs a bundle with no symbolic name and a
 * contributor bundle whose extension points to an undecodable license. startFramework installs
 * everything, resolves it all in one pass and then starts three bundles in order. Tests reach the
 * bundle's classes through licensing.loadClass and reflection, since those classes differ from the
 * test's own copies. For that reason exceptions are compared by class name.
 */
package com.dorlenex.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts Equinox with this bundle, a bundle without a symbolic name, and a contributor bundle whose
 * extension declares a license that the loader must refuse.
 */
class OsgiBundleTest {

	/**
	 * Created fresh for each test and stopped after it.
	 */
	private Framework framework;
	private Bundle licensing;

	@BeforeEach
	void startFramework(@TempDir Path storage) throws Exception {
		Map<String, String> configuration = new HashMap<>();
		configuration.put("org.osgi.framework.storage", storage.toString());
		// Clears any bundle state kept in the storage folder when the framework is first
		// initialized.
		configuration.put("org.osgi.framework.storage.clean", "onFirstInit");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
		framework.start();
		BundleContext context = framework.getBundleContext();
		// A "reference:" location installs the jar or folder in place, without copying it.
		Bundle common = context.installBundle(location(IProgressMonitor.class));
		Bundle registry = context.installBundle(location(IExtensionRegistry.class));
		// Installed so the tests run with a bundle that lacks a symbolic name present.
		context.installBundle("reference:" + OsgiBundleTest.class.getResource("/nameless/"));
		licensing = context.installBundle(location(License.class));
		context.installBundle("reference:" + OsgiBundleTest.class.getResource("/contributor/"));
		// Passing null resolves every installed bundle, so licensing is wired to the registry
		// before anything starts.
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		// Only these three bundles are started; the contributor stays merely resolved, yet its
		// extension is still found in the test below.
		common.start();
		registry.start();
		licensing.start();
	}

	@AfterEach
	void stopFramework() throws Exception {
		framework.stop();
		// Waits up to ten seconds for the framework to shut down.
		framework.waitForStop(10000);
	}

	@Test
	void activateFindsTheLicenseThroughTheExtensionPoint() {
		// The refusal comes from the decoder, so the contributor's license was located through the
		// extension point.
		InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
				() -> licensing.loadClass(LicenseService.class.getName()).getMethod("activate", String.class).invoke(null, "feature.a"));
		assertEquals(InvalidLicenseFormatException.class.getName(), thrown.getCause().getClass().getName());
		assertEquals("Failed to decode license content, which is either tampered or partial", thrown.getCause().getMessage());
	}

	@Test
	void dependenciesAreLookedUpByBundleName() throws Exception {
		// behind the license check: the decoded license is built in memory inside the bundle
		Object dependency = licensing.loadClass("com.dorlenex.licensing.internal.license.ClassReference")
				.getConstructor(String.class, String.class).newInstance("com.example.missing", "com.example.Missing");
		// The dependency names a bundle, com.example.missing, that is not installed.
		Class<?> licenseType = licensing.loadClass("com.dorlenex.licensing.internal.license.License");
		// Takes the first public constructor, with arguments in the record's order: host, start,
		// end, keys, dependencies, executor, host verifier and map.
		Object license = licenseType.getConstructors()[0].newInstance(null, 0L, 0L, Collections.singletonList("feature.a"),
				Collections.singletonList(dependency), null, null, Collections.emptyMap());
		Class<?> factoryType = licensing.loadClass("com.dorlenex.licensing.internal.executor.ActivationExecutorFactory");
		// The factory turns the license into an executor, as it would after a successful decode.
		Object executor = factoryType.getMethod("create", licenseType).invoke(factoryType.getConstructor().newInstance(), license);

		InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
				() -> licensing.loadClass(ActivationExecutor.class.getName()).getMethod("activate", String.class).invoke(executor, "feature.a"));
		// The message names the missing bundle, whereas the plain test without a bundle name
		// reports a missing class.
		assertEquals("Your configuration is invalid, licensing is missing a required bundle: com.example.missing", thrown.getCause().getMessage());
	}

	/**
	 * Builds a "reference:" location from the jar or folder the class was loaded from.
	 */
	private static String location(Class<?> type) throws Exception {
		return "reference:" + type.getProtectionDomain().getCodeSource().getLocation().toURI();
	}
}
