package com.allalix.moves.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class TextHelpers {

	/**
	 * appends suffix if string is not null and does not end yet with this suffix
	 * @param string string
	 * @param suffix suffix to append
	 * @return string with suffix OR suffix itself if string is null
	 */
	public static String appendIfMissing(String string, String suffix) {
		if (string == null) {
			return suffix;
		}
		if (string.endsWith(suffix)) {
			return string;
		} else {
			return string + suffix;
		}
	}

	/**
	 * returns provided string if not empty; returns null otherwise
	 * @param s string
	 * @return string or null if provided string is empty
	 */
	public static String nullIfEmpty(String s) {
		return TextUtils.isEmpty(s) ? null : s;
	}

	/**
	 * maps string to its sha1 hex representation
	 * @param s input
	 * @returns sha1 hex
	 */
	public static String sha1Hex(String s) throws UnsupportedEncodingException,
			NoSuchAlgorithmException {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// Each char becomes one ISO-8859-1 byte, so the byte count equals s.length().
		byte[] utf8Bytes = s.getBytes("iso-8859-1");
		sha1.update(utf8Bytes, 0, s.length());
		// A 20-byte digest gives 40 hex characters.
		return toHex(sha1.digest());
	}

	public static boolean isValidEmail(CharSequence target) {
		if (target == null)
			return false;
		// null is rejected here because matcher would throw on it.
		return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	public static boolean isValidUtf8(byte[] inputBytes) {
		// A fresh decoder reports malformed input by default instead of replacing it, which is
		// what makes the check work.
		CharsetDecoder cs = Charset.forName("UTF-8").newDecoder();
		try {
			// try to decode a buffer, this would throw MalformedInputException
			// if its not in UTF-8 format...
			cs.decode( ByteBuffer.wrap(inputBytes) );
		}
		catch(CharacterCodingException e){
			return false;
		}
		return true;
	}

	public static boolean isValidUtf8(String string) {
		// Encodes with the platform default charset.
		return isValidUtf8(string.getBytes());
	}

	/**
	 * Writes two lowercase hex digits per byte, high nibble first, so 0x3F becomes "3f". The inner
	 * loop runs exactly twice.
	 */
	private static String toHex(byte[] sha1hash) {
		StringBuilder sb = new StringBuilder();
		for (byte b : sha1hash) {
			int high = b >>> 4 & 0xf;
			for (int i = 0; ; i++) {
				char c;
				if (high >= 0 && high <= 9) {
					c = (char) (high + '0');
				} else {
					c = (char) (high - 10 + 'a');
				}
				sb.append(c);
				if (i == 1) {
					break;
				}
				high = b & 0xf;
			}
		}

		return sb.toString();
	}

	/**
	 * escapes string: letters and digits are kept, characters up to 0xFF are
	 * escaped as \xHH and characters above 0xFF as \\uHHHH
	 * @param s string to escape
	 * @param escapeControl if true, control characters (characters below 0x20) are escaped too;
	 *                      otherwise they are dropped
	 * @return escaped string
	 */
	public static String escapeString(String s, boolean escapeControl) {
		String result;
		if (s == null) {
			result = "";
		} else {
			StringBuilder sb = new StringBuilder();
			char c;
			for (int i = 0; i < s.length(); i++) {
				c = s.charAt(i);
				// Non-ASCII letters and digits are kept as they are; a space becomes "\x20".
				if (Character.isLetterOrDigit(c)) {
					sb.append(c);
				} else if (c <= 0xff && (escapeControl || c >= 0x20)) {
					sb.append(String.format("\\x%02X", (int) c));
				} else if (c > 0xff) {
					sb.append(String.format("\\u%04X", (int) c));
				}
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Compare two version strings.
	 *
	 * Use this instead of String.compareTo() for a non-lexicographical
	 * comparison that works for version strings. e.g. "1.10".compareTo("1.6").
	 * Missing or non-numeric tokens count as 0.
	 *
	 * @param version1
	 * A string of format "1.2.30.4.5" used for version comparison
	 * @param version2
	 * A string of format "1.2.30.4.5" used for version comparison
	 * @return The intValue as follows:
	 *        <ul>
	 *        <li>-1 if version1 > version2</li>
	 *        <li>1 if version1 < version2</li>
	 *        <li>0 if version1 == version2.</li>
	 *        </ul>
	 */
	public static int compareVersions(String version1, String version2) {

		// null or empty input throws rather than comparing.
		if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
			throw new IllegalArgumentException("cannot compare empty versions: "
					+ version1 + " <> " + version2);
		}

		// The sign is the reverse of compareTo. "1.10" vs "1.6" gives -1 since 10 > 6. "1.0" vs
		// "1" gives 0, and "0-beta" counts as 0.
		String[] tokensA = version1.trim().split("\\.");
		String[] tokensB = version2.trim().split("\\.");
		int tokensALen = tokensA.length;
		int tokensBLen = tokensB.length;
		int maxlen = Math.max(tokensALen, tokensBLen);
		System.out.println("A: " + version1 + ", B: " + version2);
		System.out.println("tokensA: " + Arrays.toString(tokensA));
		System.out.println("tokensB: " + Arrays.toString(tokensB));
		System.out.println("tokensALen: " + tokensALen);
		System.out.println("tokensBLen: " + tokensBLen);
		int result = 0;
		int a;
		int b;
		for (int i = 0; i < maxlen; i++) {
			// necessary if structure like this:
			// V1: 1.0.1, V2: 1.0.1.1
			if (i < tokensALen) {
				a = 0;
				try {
					a = Integer.parseInt(tokensA[i].trim());
				} catch (NumberFormatException e) {
					a = 0;
				}
			} else {
				a = 0;
			}
			if (i < tokensBLen) {
				try {
					b = Integer.parseInt(tokensB[i].trim());
				} catch (NumberFormatException e) {
					b = 0;
				}
			} else {
				b = 0;
			}

			// The first differing token decides the result; later tokens are not read.
			if (a != b) {
				// version1 > version2
				if (a > b) {
					result = -1;
				} else if (a < b) {
					// version1 < version2
					result = 1;
				}
				break;
			}
		}

		return result;
	}
}
