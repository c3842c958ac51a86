/*
 * Turns a license stream into a License in four steps that create() chains: read every byte under
 * a size cap, strip a leading '#' header block, MIME-Base64-decode the rest, then deserialize a
 * SealedObject and unseal it with an AES key. Format and tamper problems surface as
 * InvalidLicenseFormatException, and other read or setup failures surface as ActivationException.
 * The stream is kept in a field and is never closed here, so the caller owns it.
 */
package com.dorlenex.licensing.internal.loader;

import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.InvalidLicenseFormatException;
import com.dorlenex.licensing.internal.license.License;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

/**
 * This implementation read a license stream and convert it to a License instance.
 */
public class LicenseLoader implements LicenseFactory {

	private final InputStream input;

	public LicenseLoader(InputStream input) {
		this.input = input;
	}

	@Override
	public License create() {
		// The calls run innermost first, so each step consumes the previous step's bytes. A second
		// call would read from wherever the stream was left, so each instance is meant for one
		// create().
		return decrypt(decode(trimHeader(readContent())));
	}

	private byte[] readContent() throws ActivationException {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int count = 0;
			// The loop ends when read returns -1 at end of stream.
			while ((count = input.read(buffer)) > 0) {
				output.write(buffer, 0, count);
				// The check runs after each write. A stream of 99,999 bytes is accepted, while one
				// that reaches 100,000 bytes throws, even partway through a 2048-byte chunk.
				if (output.size() >= 100000) {
					throw new ActivationException("Invalid license, content is too large");
				}
			}
			output.flush();
			return output.toByteArray();

		} catch (IOException e) {
			throw new ActivationException("Failed to read license content", e);
		}
	}

	private static byte[] trimHeader(byte[] content) {
		String stringContent = new String(content, StandardCharsets.UTF_8);
		if (stringContent.startsWith("#")) { // it should start with the header
			// For "# a\n# b\nXYZ", the last '#' is at index 4 and the next line feed is at index
			// 7, so only "XYZ" from index 8 is kept.
			int endHeaderIndex = stringContent.indexOf('\n', stringContent.lastIndexOf('#')); // search for the line feed after the last # 
			// If the last header line has no line feed, indexOf gives -1 and the full content is
			// passed on unchanged.
			if (endHeaderIndex > 0) {
				// header found, keep the rest
				stringContent = stringContent.substring(endHeaderIndex + 1);
				return stringContent.getBytes(StandardCharsets.UTF_8);
			}
		}
		// header not found, keep full content
		return content;
	}

	private static byte[] decode(byte[] content) {
		try {
			// Note: 
			// Decoder.MIME decoder allows non alphabet byte into it. It just ignores these characters.
			return Base64.getMimeDecoder().decode(content);

		} catch (IllegalArgumentException e) {
			// Bad padding or a truncated final quantum still raise IllegalArgumentException, even
			// though stray characters are ignored.
			throw new InvalidLicenseFormatException("Failed to decode license content, which is either tampered or partial", e);
		}
	}

	private static License decrypt(byte[] content) throws ActivationException {
		try {
			Cipher cipher = createCipher();
			// resolveClass admits only SealedObject and byte[]. Any other class named in the
			// stream fails with InvalidClassException, which ends up as ActivationException.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(content)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (desc.getName().equals(SealedObject.class.getName()) || desc.getName().equals(byte[].class.getName())) {
						return super.resolveClass(desc);

					} else {
						throw new InvalidClassException("Unauthorized deserialization attempt", desc.getName());	
					}
				};
			};
			SealedObject sealedObject = (SealedObject) in.readObject();
			// Unsealing decrypts the stored bytes with the cipher and deserializes the inner
			// object. A wrong key or altered ciphertext normally fails with BadPaddingException.
			return (License) sealedObject.getObject(cipher);

		} catch (StreamCorruptedException | IllegalBlockSizeException | BadPaddingException e) {
			throw new InvalidLicenseFormatException("Failed to decode license content, which is either tampered or partial", e);

		} catch (IOException | ClassNotFoundException e) {
			throw new ActivationException("Failed to decode license content", e);
		}
	}

	private static Cipher createCipher() throws ActivationException {
		try {
			// The key is the SHA-1 digest of these UTF-8 bytes, which is 20 bytes, cut to its
			// first 16 bytes to make an AES-128 key.
			byte[] key = new String(new char[] {'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'}).getBytes(StandardCharsets.UTF_8);
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			key = sha.digest(key);
			key = Arrays.copyOf(key, 16); // use only first 128 bit, which is AES block size
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			// Plain "AES" uses the provider's default mode and padding, so licenses must have been
			// sealed with the same transformation.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			return cipher;

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			throw new ActivationException("Failed to create the cipher to decode license content", e);

		}
	}

}
