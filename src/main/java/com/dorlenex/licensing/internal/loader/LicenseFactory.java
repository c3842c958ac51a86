/*
 * One-method contract for producing a License, whichever environment supplies it.
 */
package com.dorlenex.licensing.internal.loader;

import com.dorlenex.licensing.internal.license.License;

public interface LicenseFactory {

  License create();

}
