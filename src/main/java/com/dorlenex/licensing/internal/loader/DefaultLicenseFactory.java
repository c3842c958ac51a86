/*
 * Chooses the license source at run time: with an OSGi bundle context it uses the OSGi factory,
 * and without one, or when OSGi classes can't be loaded, it uses the standalone factory.
 */
package com.dorlenex.licensing.internal.loader;

import com.dorlenex.licensing.internal.Activator;
import com.dorlenex.licensing.internal.license.License;

public class DefaultLicenseFactory implements LicenseFactory {

  public License create() {
    try {
      if (Activator.getContext() == null) {
        // non-OSGi environment
        return new StandaloneLicenseFactory().create();
      } else {
        // OSGi environment
        return new OsgiLicenseFactory().create();
      }
    } catch (NoClassDefFoundError e) {
      // OSGi libraries are missing
      return new StandaloneLicenseFactory().create();
    }
  }

}
