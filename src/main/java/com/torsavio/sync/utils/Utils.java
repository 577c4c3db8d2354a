/*
 * Static helpers for a PIN format check, a SHA-1 hex digest used as the authentication hash, and
 * conversions between dataclass names and bit masks. The name at index j in DATACLASSES is bit 1
 * << j.
 */
package com.torsavio.sync.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * PIN checks, the authentication hash and the dataclass masks (1 contacts, 2 calendar, 4 tasks).
 */
public class Utils {
	private static final String[] DATACLASSES = { "contacts", "calendar", "tasks" };

	/**
	 * @return true for 4 to 8 digits
	 */
	public static boolean isPinFormatValid(String pin) {
		// matches needs the whole string to match, so "12345" passes while "123" and "12a4" fail.
		return pin != null && pin.matches("\\d{4,8}");
	}

	/**
	 * The hash sent and stored in place of the PIN: SHA-1 of pin + ":" + userName + ":" + deviceId
	 * (a null deviceId counts as ""), as lower-case hex.
	 * 
	 * @return the hash, or null without a pin or user name
	 */
	public static String createAuthHash(String pin, String userName, String deviceId) {
		if (pin == null || userName == null) {
			return null;
		}
		String text = pin + ":" + userName + ":" + (deviceId == null ? "" : deviceId);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Each byte gives its high then its low nibble. The & 0xf removes the sign
				// extension of negative bytes, so 20 digest bytes always give 40 characters.
				hex.append(Character.forDigit((digest[i] >> 4) & 0xf, 16)).append(Character.forDigit(digest[i] & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// SHA-1 and UTF-8 are required on every Java platform, so these catches do not fire in
			// practice.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the mask of the named dataclasses; unknown names add nothing
	 */
	public static int getDataclasses(String[] names) {
		int mask = 0;
		for (int i = 0; i < names.length; i++) {
			for (int j = 0; j < DATACLASSES.length; j++) {
				if (DATACLASSES[j].equals(names[i])) {
					// OR makes repeated names harmless; e.g. {"calendar", "tasks", "tasks"} gives
					// 2 | 4 = 6.
					mask |= 1 << j;
				}
			}
		}
		return mask;
	}

	public static String[] getDataclasses(int mask) {
		Vector names = new Vector();
		for (int j = 0; j < DATACLASSES.length; j++) {
			// Bits above 4 are ignored; e.g. mask 13 gives {"contacts", "tasks"}.
			if ((mask & (1 << j)) != 0) {
				names.addElement(DATACLASSES[j]);
			}
		}
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	/**
	 * @return true when some dataclasses are requested and all of them are supported
	 */
	public static boolean isSupportedDataclasses(int requested, int supported) {
		// E.g. requested 6 with supported 3 leaves 6 & ~3 = 4, so the result is false; requested 0
		// is always false.
		return requested != 0 && (requested & ~supported) == 0;
	}
}
