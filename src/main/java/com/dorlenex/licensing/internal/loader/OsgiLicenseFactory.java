/*
 * Finds the license URL inside an OSGi runtime. The inherited lookup is tried first, and if it
 * gives nothing, contributions to the com.dorlenex.licensing.location extension point are read. A
 * "license" element names a resource in its contributing bundle, and a "locator" element names a
 * LicenseLocator class that returns the URL. The registry and bundle lookups both need
 * Activator.getContext() to be non-null.
 */
package com.dorlenex.licensing.internal.loader;

import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.LicenseLocator;
import com.dorlenex.licensing.internal.Activator;

import java.net.URL;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.osgi.framework.Bundle;
import org.osgi.util.tracker.ServiceTracker;

public class OsgiLicenseFactory extends StandaloneLicenseFactory {

  URL getLicenseLocation() {
    // try using a JVM property first (System.property is available in OSGi environment)
    URL location = super.getLicenseLocation();
    if (location != null) {
      return location;
    }

    // try using the locators extension point
    IExtensionRegistry extensionRegistry = getExtensionRegistry();
    // Only the first element named license or locator decides the result, and elements with other
    // names are skipped. If nothing matches, the method returns null.
    for (IConfigurationElement extension : extensionRegistry.getConfigurationElementsFor("com.dorlenex.licensing.location")) {
      if ("license".equals(extension.getName())) { //$NON-NLS-1$
        // get the license resource
        return getLocation(extension);
      } else if ("locator".equals(extension.getName())) { //$NON-NLS-1$
        // get the location from the locator
        return getLocatorLocation(extension);
      }
    }
    return null;
  }

  /**
   * Each failure case throws ActivationException rather than returning null: a missing or empty
   * resource attribute, an unknown contributor bundle, or a path with no entry in that bundle.
   */
  private URL getLocation(IConfigurationElement extension) {
    String resourcePath = extension.getAttribute("resource"); //$NON-NLS-1$
    if (resourcePath == null || resourcePath.isEmpty()) {
      throw new ActivationException("License contributor misses the 'resource' attribute: " + extension.getContributor().getName());
    }
    Bundle bundle = getBundle(extension.getContributor().getName());
    if (bundle == null) {
      throw new ActivationException("Missing required bundle " + extension.getContributor().getName());
    }
    URL location = bundle.getEntry(resourcePath);
    if (location == null) {
      throw new ActivationException("License contributor declares an invalid path: " + resourcePath);
    }
    return location;
  }

  private URL getLocatorLocation(IConfigurationElement extension) {
    try {
      LicenseLocator locator = (LicenseLocator) extension.createExecutableExtension("class"); //$NON-NLS-1$
      URL location = locator.getLicenseLocation();
      if (location == null) {
        throw new ActivationException("License locator returned null: " + extension.getContributor().getName());
      }
      return location;
    } catch (ActivationException e) {
      throw e;
    } catch (Exception e) {
      // This covers any other failure, such as a class that can't be instantiated or isn't a
      // LicenseLocator, and it keeps the cause.
      throw new ActivationException("License locator is invalid: " + extension.getContributor().getName(), e);
    }
  }

  private IExtensionRegistry getExtensionRegistry() {
    @SuppressWarnings("rawtypes")
    ServiceTracker extensionTracker = new ServiceTracker(Activator.getContext(), IExtensionRegistry.class, null);
    // The tracker must be opened before getService can report the tracked registry service.
    extensionTracker.open();
    return (IExtensionRegistry) extensionTracker.getService();
  }

  /**
   * Linear scan over installed bundles that returns the first one whose symbolic name matches, or
   * null.
   */
  private static Bundle getBundle(String symbolicName) {
    for (Bundle bundle : Activator.getContext().getBundles()) {
      if (symbolicName.equals(bundle.getSymbolicName())) {
        return bundle;
      }
    }
    return null;
  }

}
