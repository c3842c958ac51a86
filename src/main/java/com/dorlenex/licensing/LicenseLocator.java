package com.dorlenex.licensing;

import java.net.URL;

/**
 * Interface for an implementation that is able to provide the location of the license file.
 */
public interface LicenseLocator {
	
	/**
	 * Return the URL of a license file
	 * @return the URL of the license file 
	 */
	URL getLicenseLocation();

}
