/*
 * Hashes a string with MD5 and writes the digest as hex; FileCache uses it to name each cached
 * image file.
 */
package com.ralnevan.mobagexpromotion.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * MD5 of the UTF-8 bytes of s, as 32 lower-case hex digits.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// High nibble first, then low, so each byte gives exactly two digits and leading
				// zeros are kept: 0x0a gives "0a".
				sb.append(Integer.toHexString((b & 0xf0) >>> 4));
				sb.append(Integer.toHexString(b & 0x0f));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The Java platform must provide both MD5 and UTF-8, so these catches only turn
			// checked exceptions into unchecked ones.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
