/*
 * Checks how HostNameVerifier matches a license's host restriction against host names. The tests
 * show that the license string is split on '|' and blank entries are dropped. Each entry is
 * matched without regard to case, with '*' wildcards, and a refusal throws
 * InvalidLicenseHostException naming both sides. Most tests go through on(), which fixes the host
 * names, so results don't depend on the machine running them.
 */
package com.dorlenex.licensing;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HostNameVerifierTest {

	/**
	 * Overrides getHostNames so that activate compares the license against these fixed names
	 * instead of the machine's own.
	 */
	private static HostNameVerifier on(String... hostNames) {
		return new HostNameVerifier() {
			@Override
			protected List<String> getHostNames() {
				return Arrays.asList(hostNames);
			}
		};
	}

	private static void accepts(String license, String host) {
		assertDoesNotThrow(() -> on(host).activate(license), license + " on " + host);
	}

	private static void refuses(String license, String host) {
		assertThrows(InvalidLicenseHostException.class, () -> on(host).activate(license), license + " on " + host);
	}

	@Test
	void verifiesTheRealLocalHost() {
		// "*" passes whatever this machine is called, and a name under ".invalid" is refused on
		// any machine, so both checks work with the real host lookup.
		assertDoesNotThrow(() -> new HostNameVerifier().activate("*"));
		InvalidLicenseHostException refused = assertThrows(InvalidLicenseHostException.class,
				() -> new HostNameVerifier().activate("no-such-host.invalid"));
		assertTrue(refused.getMessage().startsWith("Your host name is '"), refused.getMessage());
	}

	@Test
	void listsDropBlankEntries() {
		// Entries are trimmed and blank ones skipped, so the fourth piece matches exactly; a list
		// made only of blanks restricts nothing and accepts any host.
		accepts("other.corp.local | |build01.corp.local|", "build01.corp.local");
		accepts(" | ", "build01.corp.local");
		// The empty entries after the name add nothing, so only other.corp.local is allowed.
		refuses("other.corp.local||", "build01.corp.local");
	}

	@Test
	void wildcardsMatchNamesAndDomains() {
		accepts("*", "build01");
		accepts("*.corp.local", "build01.corp.local");
		refuses("*.corp.local", "build01.other.local");
		// The wildcard pattern needs the domain to be present, so a bare name fails.
		refuses("*.corp.local", "build01");
		// A middle '*' may span several labels: here it covers "eu.corp".
		accepts("build01.*.local", "build01.eu.corp.local");
		accepts("build01.corp*", "build01.corp");
		refuses("build01.*.local", "build02.corp.local");
		refuses("build01.*.local", "build01.corp.remote");
	}

	@Test
	void namesIgnoreCaseAndAMissingDomain() {
		accepts("BUILD01.Corp.Local", "build01.corp.local");
		accepts("Build01.*.LOCAL", "build01.corp.local");
		// A license name without a domain still matches the host's full name.
		accepts("build01", "build01.corp.local");
	}

	@Test
	void refusalNamesBothSides() {
		// A single name is quoted alone, and more than one is written as "one of" with quoted
		// names joined by ", ".
		assertEquals("Your host name is 'build01.corp.local' but license is restricted to one of 'a', 'b.c'",
				assertThrows(InvalidLicenseHostException.class, () -> on("build01.corp.local").activate("a|b.c")).getMessage());
		assertEquals("Your host name is one of 'x', 'y.z' but license is restricted to 'a'",
				assertThrows(InvalidLicenseHostException.class, () -> on("x", "y.z").activate("a")).getMessage());
	}
}
