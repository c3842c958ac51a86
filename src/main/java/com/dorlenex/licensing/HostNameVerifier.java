/*
 * Checks whether the local machine's host name satisfies a license's host restriction, given as a
 * '|'-separated list of patterns. activate splits the restriction into one HostVerifier per
 * pattern, collects the local names through getHostNames, and succeeds as soon as any pattern
 * matches any local name. Both sides are parsed by Hostname into a first label and an optional
 * remaining domain. The name part matches exactly or through a lone '*', and the domain part may
 * hold '*' anywhere. On failure it throws InvalidLicenseHostException naming both sides. No
 * instance fields are held; each call works on fresh lists.
 */
package com.dorlenex.licensing;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * <p>
 * Default implementation to verify a license is valid for a host name.
 * 
 * <p>
 * Several host names can be listed in the license, separated by '|'.
 * 
 * <p>
 * A wildcard '*' can be used:
 * <ul>
 * <li>As the whole host name: "*.domain", matching any host name in that domain</li>
 * <li>Everywhere in domain name: "Hostname.*.domain", matching case insensitively.</li>
 * </ul>
 * 
 * <p>
 * The local host name is taken from {@link InetAddress#getLocalHost()}: the canonical host name is used when it
 * starts with the host name, the host name otherwise.
 *
 * <p>
 * <b>This class is thread safe.</b>
 */
public class HostNameVerifier implements ActivationExecutor {
	
	/**
	 * Matches local names against one license pattern. The pattern is parsed once at construction
	 * and reused for every local name tested.
	 */
	private static class HostVerifier implements Predicate<Hostname> {
		private final Hostname licenseHost;

		private HostVerifier(String value) {
			this.licenseHost = new Hostname(value);
		}
		
		@Override
		public boolean test(Hostname localHost) {
			if (testName(localHost) && testDomain(localHost)) {
				return true;
			}
			return false;
		}

		private boolean testName(Hostname localHost) {
			// Only a name that is exactly "*" acts as a wildcard here, comparing
			// case-insensitively otherwise: "build*" matches only a local name spelled "build*".
			if (!"*".equals(licenseHost.name) && !licenseHost.name.equalsIgnoreCase(localHost.name)) {
				return false;
			}
			return true;
		}

		private boolean testDomain(Hostname localHost) {
			// A pattern without a domain, such as "build01", accepts the local name whatever its
			// domain, while a pattern with a domain rejects a local name that has none.
			if (!licenseHost.domain.isPresent()) {
				return true;
			}
			if (!localHost.domain.isPresent()) {
				return false;
			}
			String licenseDomain = licenseHost.domain.get();
			String localDomain = localHost.domain.get();
			if (licenseDomain.contains("*")) {
				return matchesWildcard(licenseDomain, localDomain);
			} else {
				return licenseDomain.equalsIgnoreCase(localDomain);
			}
		}

		/**
		 * Greedy glob match with backtracking, case-insensitive, where '*' spans zero or more
		 * characters. For example, pattern "eu*.corp" against "eu-west.corp": "eu" matches, the
		 * star is recorded at pattern index 2, then each mismatch against '.' widens the star by
		 * one character until the '.' at value index 7 lines up, and "corp" follows.
		 */
		private static boolean matchesWildcard(String pattern, String value) {
			int patternIndex = 0;
			int valueIndex = 0;
			int starPatternIndex = -1;
			int starValueIndex = -1;

			while (valueIndex < value.length()) {
				if (patternIndex < pattern.length() && Character.toLowerCase(pattern.charAt(patternIndex)) == Character.toLowerCase(value.charAt(valueIndex))) {
					patternIndex++;
					valueIndex++;
				} else if (patternIndex < pattern.length() && pattern.charAt(patternIndex) == '*') {
					// Remember where the star sits and where in the value it began, so a later
					// mismatch can resume from here.
					starPatternIndex = patternIndex;
					starValueIndex = valueIndex;
					patternIndex++;
				} else if (starPatternIndex != -1) {
					// backtrack: let the last wildcard absorb one more character
					patternIndex = starPatternIndex + 1;
					starValueIndex++;
					valueIndex = starValueIndex;
				} else {
					// A mismatch with no earlier star to widen means no alignment can succeed.
					return false;
				}
			}

			// Trailing stars can match an empty rest, so "corp*" still matches "corp".
			while (patternIndex < pattern.length() && pattern.charAt(patternIndex) == '*') {
				patternIndex++;
			}

			return patternIndex == pattern.length();
		}
		
		@Override
		public String toString() {
			return licenseHost.toString();
		}
	}

	@Override
	public void activate(String hostData) throws ActivationException {
		List<HostVerifier> licenseHostVerifiers = getHostVerifiers(hostData);
		// A null, empty or all-blank restriction yields no verifiers, so the local host is never
		// looked up.
		if (licenseHostVerifiers.isEmpty()) {
			// no host name restriction in license, always activated
			return;
		}
		List<Hostname> actualHostNames = getActualHostNames();
		if (!verify(licenseHostVerifiers, actualHostNames)) {
			// prepare message
			String message = new StringBuilder()
					.append("Your host name is ").append(getHostNamesMessage(actualHostNames))
					.append(" but license is restricted to ").append(getHostNamesMessage(licenseHostVerifiers))
					.toString();
			throw new InvalidLicenseHostException(message);
		}
	}
	
	private boolean verify(List<HostVerifier> hostVerifiers, List<Hostname> actualHostNames) {
		return hostVerifiers.stream().anyMatch(verifier -> verify(verifier, actualHostNames));
	}

	private boolean verify(HostVerifier hostVerifier, List<Hostname> actualHostNames) {
		return actualHostNames.stream().anyMatch(hostVerifier::test);
	}

	private List<HostVerifier> getHostVerifiers(String hostNames) {
		if (hostNames == null || hostNames.isEmpty()) {
			return Collections.emptyList();
		}
		// The separator is quoted because a bare '|' is a regex alternation that would split
		// between every character. Blank entries such as in "a||b" are dropped after trimming.
		String[] names = hostNames.split(Pattern.quote("|"));
		List<HostVerifier> result = new ArrayList<>();
		for (String name : names) {
			name = name.trim();
			if (!name.isEmpty()) {
				result.add(new HostVerifier(name));
			}
		}
		return result;
	}

	private List<Hostname> getActualHostNames() throws ActivationException {
		List<Hostname> result = new ArrayList<>();
		for (String hostName : getHostNames()) {
			result.add(new Hostname(hostName));
		}
		return result;
	}
	
	/**
	 * Protected so subclasses can supply other local names, and any name in the returned list may
	 * satisfy the license. A failed lookup becomes an ActivationException with the cause kept.
	 */
	protected List<String> getHostNames() throws ActivationException {
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			String hostName = localHost.getHostName();
			String canonicalHostName = localHost.getCanonicalHostName();
			// Prefers the fuller form only when it extends the short name: short "build01" with
			// canonical "build01.lan.example" gives the canonical one, while a canonical form like
			// a bare IP address falls back to the short name.
			if (canonicalHostName.startsWith(hostName)) {
				return Collections.singletonList(canonicalHostName);
			} else {
				return Collections.singletonList(hostName);
			}
		} catch (UnknownHostException e) {
			throw new ActivationException("Could not verify the host name", e);
		}
	}

	/**
	 * Relies on toString of the elements, so it formats both HostVerifier and Hostname lists as
	 * written in the license: two entries give "one of 'a', 'b'".
	 */
	private String getHostNamesMessage(List<?> hostNames) {
		if (hostNames.isEmpty()) {
			return "<none>";
		}
		if (hostNames.size() == 1) {
			// "'foo'"
			return new StringBuilder().append("'").append(hostNames.get(0)).append("'").toString();
		}
		StringBuilder buffer = new StringBuilder();
		// "one of 'foo', 'bar'"
		buffer.append("one of ");
		Iterator<?> i = hostNames.iterator();
		while (i.hasNext()) {
			buffer.append('\'');
			buffer.append(i.next());
			buffer.append('\'');
			if (i.hasNext()) {
				buffer.append(", ");
			}
		}
		return buffer.toString();
	}
	
	private static class Hostname {
		private String name;
		private Optional<String> domain;

		/**
		 * Splits at the first dot only, so "host.eu.example" gives name "host" and domain
		 * "eu.example". A leading or trailing dot (".x" or "x.") leaves the whole value as the
		 * name with no domain.
		 */
		private Hostname(String value) {
			int dotIndex = value.indexOf('.');
			if (dotIndex > 0 && dotIndex < value.length() - 1) {
				name = value.substring(0, dotIndex);
				domain = Optional.of(value.substring(dotIndex+1));
			} else {
				name = value;
				domain = Optional.empty();
			}
		}
		
		@Override
		public String toString() {
			if (domain.isPresent()) {
				return new StringBuilder().append(name).append('.').append(domain.get()).toString();
			} else {
				return name;
			}
		}
	}
}
