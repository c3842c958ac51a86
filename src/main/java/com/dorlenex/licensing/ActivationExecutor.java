package com.dorlenex.licensing;

/**
 * Interface to implement for activating components.<br>
 * <br>
 * The implementated must be public and provide a default ("no args") constructor.<br>
 * Invoking the activate method must have the following behavior:
 * <ul>
 * <li>Silently return if associated license allows all activations
 * <li>Silently return if associated license allow the specified activation key
 * <li>Throw an <code>ActivationException</code>in all other cases (license is expired, activation key is not allowed, license file is incorrect, etc.)
 * </ul>
 */
public interface ActivationExecutor {

	/**
	 * Activates the specified activation key
	 * @param activationKey the activation key
	 * @throws ActivationException when activation key is invalid, not supported or too many activations are used
	 */
	void activate(String activationKey) throws ActivationException;

}
