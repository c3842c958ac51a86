package com.dorlenex.licensing;

import com.dorlenex.licensing.internal.executor.ActivationExecutorFactory;
import com.dorlenex.licensing.internal.loader.DefaultLicenseFactory;

import java.io.InputStream;

/**
 * The main class for license activation service.
 */
public class LicenseService {
	
	/**
	 * Created on the first activate call and kept afterwards, so the default license is loaded and
	 * verified only once.
	 */
	private static LicenseService instance;
	
	/**
	 * Activates an activation key.
	 * @param activationKey the activation key to activate
	 * @throws ActivationException if activation is not possible
	 */
	public static void activate(String activationKey) throws ActivationException {
		// Start date and host name are checked only when the instance is built. The end date and
		// the key are checked again on each call.
		getInstance().getExecutor().activate(activationKey);
	}
	
	/**
	 * Creates an {@code ActivationExecutor} instance for the specified license
	 * @param licenseContent the input stream of the valid license
	 * @return an {@code ActivationExecutor} instance
	 * @throws ActivationException if the license is not supported
	 * @deprecated It is recommended to use the {@link License} class instead.
	 */
	@Deprecated
	public static ActivationExecutor createActivationExecutor(InputStream licenseContent) throws ActivationException {
		return License.read(licenseContent).createActivationExecutor();
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	private static synchronized LicenseService getInstance() {
		if (instance==null) {
			instance = new LicenseService();
		}
		return instance;
	}
	
	private final ActivationExecutor executor;
	
	private LicenseService() {
		com.dorlenex.licensing.internal.license.License license = new DefaultLicenseFactory().create();
		this.executor = new ActivationExecutorFactory().create(license);
	}
	
	private ActivationExecutor getExecutor() {
		return this.executor;
	}
}
