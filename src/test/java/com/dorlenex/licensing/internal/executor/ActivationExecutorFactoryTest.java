/*
 * Tests the executors that ActivationExecutorFactory.create builds from a decoded license. Before
 * an activation gets through, such an executor checks the activation key list, the start and end
 * dates and the host name. It also checks that the dependency, executor and host-verifier classes
 * named in the license load. Only then does it delegate to an executor class named in the license.
 * Recording classes append to the shared CALLS list, which is cleared before each test, so tests
 * can assert what was called and with which argument.
 */
package com.dorlenex.licensing.internal.executor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.ActivationExecutor;
import com.dorlenex.licensing.ExpiredLicenseException;
import com.dorlenex.licensing.InvalidLicenseHostException;
import com.dorlenex.licensing.NoSuchActivationKeyException;
import com.dorlenex.licensing.internal.license.ClassReference;
import com.dorlenex.licensing.internal.license.License;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts behind the license check: the decoded license is built in memory and handed to the
 * factory, as License.createActivationExecutor and LicenseService do.
 */
class ActivationExecutorFactoryTest {

	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Static because the factory creates the recording classes from their names, so tests never
	 * hold the instances.
	 */
	private static final List<String> CALLS = new ArrayList<>();

	/**
	 * Public static, so the factory can create it from its class name.
	 */
	public static class RecordingExecutor implements ActivationExecutor {
		@Override
		public void activate(String activationKey) {
			CALLS.add("executor " + activationKey);
		}
	}

	/**
	 * Used as the license's host verifier; it receives the license's host name as its argument.
	 */
	public static class RecordingHostNameVerifier implements ActivationExecutor {
		@Override
		public void activate(String hostName) {
			CALLS.add("host " + hostName);
		}
	}

	@BeforeEach
	void clearCalls() {
		CALLS.clear();
	}

	/**
	 * Every license built here allows feature.a and feature.b and carries an empty map.
	 */
	private static ActivationExecutor create(String hostName, long startDate, long endDate, List<ClassReference> dependencies,
			ClassReference executor, ClassReference hostNameVerifier) {
		return new ActivationExecutorFactory().create(new License(hostName, startDate, endDate, Arrays.asList("feature.a", "feature.b"),
				dependencies, executor, hostNameVerifier, Collections.emptyMap()));
	}

	/**
	 * No host, no dependencies, and no executor or verifier classes.
	 */
	private static ActivationExecutor create(long startDate, long endDate) {
		return create(null, startDate, endDate, Collections.emptyList(), null, null);
	}

	/**
	 * A null bundle name makes the reference a plain class name.
	 */
	private static ClassReference reference(Class<?> type) {
		return new ClassReference(null, type.getName());
	}

	@Test
	void activatesListedKeysOnly() {
		// The end lies a day ahead, so the license is still valid.
		ActivationExecutor executor = create(0, System.currentTimeMillis() + DAY);
		assertDoesNotThrow(() -> executor.activate("feature.a"));
		NoSuchActivationKeyException refused = assertThrows(NoSuchActivationKeyException.class, () -> executor.activate("feature.c"));
		// The exception carries the refused key.
		assertEquals("feature.c", refused.getActivationKey());
	}

	@Test
	void refusesOutsideTheLicenseDates() {
		long ended = System.currentTimeMillis() - DAY;
		ExpiredLicenseException expired = assertThrows(ExpiredLicenseException.class, () -> create(0, ended).activate("feature.a"));
		// The exception reports the exact end date from the license.
		assertEquals(ended, expired.getExpirationDate().getTime());

		// An end of 0 means no end date, so only the start, a day ahead, causes the refusal.
		ActivationException early = assertThrows(ActivationException.class, () -> create(System.currentTimeMillis() + DAY, 0).activate("feature.a"));
		assertTrue(early.getMessage().startsWith("Your license is only valid starting at "), early.getMessage());
	}

	@Test
	void verifiesTheHostWithTheVerifierOfTheLicense() {
		// Without a verifier class the real host is checked, and it cannot be named
		// no-such-host.invalid.
		assertThrows(InvalidLicenseHostException.class,
				() -> create("no-such-host.invalid", 0, 0, Collections.emptyList(), null, null).activate("feature.a"));

		// A verifier class replaces that check: no exception, and it receives the license's host
		// name once.
		create("no-such-host.invalid", 0, 0, Collections.emptyList(), null, reference(RecordingHostNameVerifier.class)).activate("feature.a");
		assertEquals(Collections.singletonList("host no-such-host.invalid"), CALLS);
	}

	@Test
	void resolvesTheClassesNamedInTheLicense() {
		// A dependency that cannot be loaded is refused, and the message names the class.
		ActivationException missing = assertThrows(ActivationException.class, () -> create(null, 0, 0,
				Collections.singletonList(new ClassReference(null, "com.example.Missing")), null, null).activate("feature.a"));
		assertEquals("Your configuration is invalid, licensing is missing a required class: com.example.Missing", missing.getMessage());

		// Object loads as a dependency, and RecordingExecutor receives the keys that pass.
		ActivationExecutor delegating = create(null, 0, 0, Collections.singletonList(reference(Object.class)), reference(RecordingExecutor.class), null);
		// Keys are checked before delegating: feature.c is refused, and CALLS below holds only
		// feature.b.
		assertThrows(NoSuchActivationKeyException.class, () -> delegating.activate("feature.c"));
		delegating.activate("feature.b");
		assertEquals(Collections.singletonList("executor feature.b"), CALLS);

		// String loads but is not an ActivationExecutor, so it is refused.
		ActivationException notExecutor = assertThrows(ActivationException.class,
				() -> create(null, 0, 0, Collections.emptyList(), reference(String.class), null).activate("feature.a"));
		assertEquals("License is invalid, class does not implement ActivationExecutor", notExecutor.getMessage());
	}
}
