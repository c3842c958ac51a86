/*
 * Tests License.read and the date accessors of License. read takes MIME Base64 text, possibly
 * after '#' header lines, that holds a serialized SealedObject. Text that is undecodable, too
 * large, sealed under another key or not a SealedObject is refused with an ActivationException.
 * The date tests build a License directly around the internal license record through its private
 * constructor, skipping decoding entirely.
 */
package com.dorlenex.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class LicenseTest {

	@Test
	void readRefusesWhatIsNoLicense() {
		// A null stream is an argument error, not an activation refusal.
		assertThrows(IllegalArgumentException.class, () -> License.read(null));

		// Plain text fails decoding and gives the format exception with the "tampered or partial"
		// message.
		ActivationException text = assertThrows(ActivationException.class, () -> read("this is not a license".getBytes(StandardCharsets.UTF_8)));
		assertInstanceOf(InvalidLicenseFormatException.class, text);
		assertEquals("Failed to decode license content, which is either tampered or partial", text.getMessage());

		// 100000 bytes are refused with the size message rather than a decoding one.
		ActivationException large = assertThrows(ActivationException.class, () -> read(new byte[100000]));
		assertEquals("Invalid license, content is too large", large.getMessage());
	}

	@Test
	void readRefusesSealedObjectsOfAnotherKeyAndOtherObjects() throws Exception {
		// The object is sealed with an AES key other than the one read uses, so the stream decodes
		// but cannot be unsealed, and read refuses it as a format error.
		Cipher otherKey = Cipher.getInstance("AES");
		byte[] key = new byte[16];
		Arrays.fill(key, (byte) 7);
		otherKey.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] tampered = encode(new SealedObject("sealed with another key", otherKey));
		assertInstanceOf(InvalidLicenseFormatException.class, assertThrows(ActivationException.class, () -> read(tampered)));

		// A well-formed serialized object of another class gets the shorter message, and its cause
		// is an InvalidClassException.
		byte[] notSealed = encode(new Date(0));
		ActivationException refused = assertThrows(ActivationException.class, () -> read(notSealed));
		assertEquals("Failed to decode license content", refused.getMessage());
		assertInstanceOf(InvalidClassException.class, refused.getCause());

		// the header's letters would corrupt the decoded stream if they were not dropped
		byte[] withHeader = concat("# License header\n# for nobody\n".getBytes(StandardCharsets.UTF_8), notSealed);
		// The same cause as without the header shows the '#' lines were dropped before the object
		// was read.
		assertInstanceOf(InvalidClassException.class, assertThrows(ActivationException.class, () -> read(withHeader)).getCause());
	}

	@Test
	void expirationIsCountedInUtcDays() throws Exception {
		// The start of today in UTC, in milliseconds; expiration counts whole UTC days, so a
		// local-zone start would shift results near midnight.
		long todayStart = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
		long day = 24L * 60 * 60 * 1000;

		// A license ending exactly at today's start is still valid today, with 0 days left.
		License endsToday = license(0, todayStart);
		assertFalse(endsToday.isExpired());
		assertEquals(Optional.of(0), endsToday.getDaysBeforeExpiration());

		// One millisecond earlier it is expired, and the day count stays at 0 instead of going
		// negative.
		License endedYesterday = license(0, todayStart - 1);
		assertTrue(endedYesterday.isExpired());
		assertEquals(Optional.of(0), endedYesterday.getDaysBeforeExpiration());

		// 5.5 days ahead gives 5: the partial day is dropped.
		assertEquals(Optional.of(5), license(0, todayStart + 5 * day + day / 2).getDaysBeforeExpiration());

		// A date of 0 means no date, so the license never expires and every date Optional is
		// empty.
		License undated = license(0, 0);
		assertFalse(undated.isExpired());
		assertEquals(Optional.empty(), undated.getDaysBeforeExpiration());
		assertEquals(Optional.empty(), undated.getStartDate());
		assertEquals(Optional.empty(), undated.getExpirationDate());
	}

	/**
	 * Wraps the internal record with the private constructor. The record's arguments are host
	 * name, start, end, activation keys, dependencies, executor, host verifier and a map, left
	 * empty or null here.
	 */
	private static License license(long startDate, long endDate) throws Exception {
		Constructor<License> constructor = License.class.getDeclaredConstructor(com.dorlenex.licensing.internal.license.License.class);
		constructor.setAccessible(true);
		return constructor.newInstance(new com.dorlenex.licensing.internal.license.License(null, startDate, endDate,
				Collections.emptyList(), Collections.emptyList(), null, null, Collections.emptyMap()));
	}

	private static License read(byte[] content) {
		return License.read(new ByteArrayInputStream(content));
	}

	private static byte[] encode(Serializable object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		// Writes the serialized bytes as MIME Base64, the text form read accepts.
		return Base64.getMimeEncoder().encode(bytes.toByteArray());
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
