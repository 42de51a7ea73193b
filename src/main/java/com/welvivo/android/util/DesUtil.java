/*
 * Encrypts a string with DES in ECB mode with PKCS5 padding, and returns the ciphertext as Base64
 * on a single line. The plaintext and the key are both turned into UTF-8 bytes, and any failure is
 * rethrown unchecked.
 */
package com.welvivo.android.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 *@Description:DES加密工具类(DES/ECB/PKCS5Padding, 结果为不换行的Base64)
 */

public class DesUtil {
	/**
	 * 加密
	 * @param value 明文, 为null或空时返回""
	 * @param key 8个字节的密钥
	 */
	public static String encrypt(String value, String key) {
		if (value == null || value.length() == 0) {
			return "";
		}
		try {
			// DESKeySpec uses only the first 8 key bytes, so a longer key acts like its first 8
			// bytes. A shorter key throws, and that surfaces as the RuntimeException below.
			DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
			// PKCS5 pads up to a multiple of 8 bytes. A 5-byte input gives 8 bytes of ciphertext,
			// which is 12 Base64 characters, and an 8-byte input gets a full extra block, giving
			// 16 bytes.
			return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
