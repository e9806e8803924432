/*
 * Obscures and recovers password strings with a keyed XOR. encodePassword picks one random check
 * byte and hashes it together with the key. It XORs the password bytes with that hash, repeating
 * it as needed, and Base64-encodes the check byte followed by the result. decodePassword splits
 * off the first decoded byte and repeats the same hash and XOR, so both calls need the same key.
 */
package com.velnofen.mobileprint.model;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

public class PasswordCreator {

	private static final int MAX_RANDOM_VALUE = 0xff - 0x1;

	private static final String DEFAULT_PASSWORD_ENCODING = "UTF-8";

	private PasswordCreator() {
	}

	/**
	 * Byte i is XORed with hash[i % hash.length], so output longer than the hash reuses it from
	 * its start. An empty source is rejected before decoding.
	 */
	public static String decodePassword(final String source, final String key) {
		if (source.equals("")) {
			throw new IllegalArgumentException();
		}

		final byte[] checkkeyAndEncodedBytes =
				Base64.decode(source, Base64.DEFAULT);
		final byte[] checkkeyBytes =
				Arrays.copyOfRange(checkkeyAndEncodedBytes, 0, 1);
		final byte[] encodedBytes =
				Arrays.copyOfRange(checkkeyAndEncodedBytes, 1,
						checkkeyAndEncodedBytes.length);

		final byte[] hash =
				Bytes.calculateHash(Bytes.concat(checkkeyBytes,
						key.getBytes()));

		final ByteBuffer byteBuffer = ByteBuffer.allocate(encodedBytes.length);

		for (int i = 0; i < encodedBytes.length; i++) {
			byte b = encodedBytes[i];
			byteBuffer.put((byte) (b ^ hash[i % hash.length]));
		}

		try {
			return new String(byteBuffer.array(), DEFAULT_PASSWORD_ENCODING);

		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new String(byteBuffer.array());
	}

	public static String encodePassword(final String source, final String key) {
		if (source.equals("")) {
			throw new IllegalArgumentException();
		}

		final byte[] checkkeyBytes =
				new byte[]{(byte) ((new Random().nextInt() % MAX_RANDOM_VALUE) + 0x1)
		};

		final byte[] hash =
				Bytes.calculateHash(Bytes.concat(checkkeyBytes,
						key.getBytes()));

		final byte[] passwordBytes = source.getBytes();

		final ByteBuffer byteBuffer =
				ByteBuffer.allocate(passwordBytes.length);

		for (int i = 0; i < passwordBytes.length; i++) {

			byte b = passwordBytes[i];
			byteBuffer.put((byte) (b ^ hash[i % hash.length]));
		}

		final byte[] encoded =
				Base64.encode(
						Bytes.concat(checkkeyBytes, byteBuffer.array()),
						Base64.DEFAULT);

		try {
			return new String(encoded, DEFAULT_PASSWORD_ENCODING);

		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
			return new String(encoded);
		}
	}

	/**
	 * For example, "secret" becomes "\"secret\"", while a string of exactly 64 characters is
	 * returned unchanged.
	 */
	public static String appendDoubleQuoteIfNeeded(final String str) {
		if (str.length() == 64) {
			return str;

		} else {
			return "\"" + str + "\"";
		}
	}
}
