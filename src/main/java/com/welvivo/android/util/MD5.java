/*
 * Hashes a byte array with MD5 and renders the 16-byte digest as 32 lowercase hex characters, or
 * returns null if the digest cannot be made.
 */
package com.welvivo.android.util;

import java.security.MessageDigest;

/**
 *@Description:MD5工具类
 */

public class MD5 {
	/**
	 * @return 小写的十六进制MD5摘要
	 */
	public static String getMessageDigest(byte[] buffer) {
		char[] hexDigits = "0123456789abcdef".toCharArray();
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(buffer);
			char[] str = new char[md.length * 2];
			for (int i = 0; i < md.length; i++) {
				// Each byte fills two chars, high nibble then low; the mask keeps indexes in
				// 0..15, so byte 0xA3 becomes "a3".
				str[2 * i] = hexDigits[(md[i] >>> 4) & 0xf];
				str[2 * i + 1] = hexDigits[md[i] & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			return null;
		}
	}
}
