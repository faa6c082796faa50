/*
 * Wraps the JCE DES cipher with hex-string helpers that go through HexToString; every JCE failure
 * surfaces as IllegalArgumentException.
 */
package com.vallara.jiami;

import com.vallara.client.util.HexToString;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding). Keys and cipher text travel as hex strings, plain text as UTF-8.
 */
public class DES {
	/**
	 * Default hex key handed out by getKeyDef; it is already 16 digits, the size checkKeySize
	 * produces.
	 */
	private static final String KEY_DEF = "3A5C7E9102B4D6F8";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String getKeyDef() {
		return KEY_DEF;
	}

	/**
	 * A DES key is 8 bytes, so its hex form is cut or padded with '0' to 16 digits.
	 */
	public static String checkKeySize(String key) {
		// "ABC" gives "ABC0000000000000"; a 20-digit key loses its last four digits.
		return (key + "0000000000000000").substring(0, 16);
	}

	public static byte[] encrypt(byte[] src, byte[] key) {
		return crypt(Cipher.ENCRYPT_MODE, src, key);
	}

	public static byte[] decrypt(byte[] src, byte[] key) {
		return crypt(Cipher.DECRYPT_MODE, src, key);
	}

	/**
	 * With PKCS5 padding the cipher text is a multiple of 8 bytes: 7 bytes of UTF-8 give 8, and 8
	 * bytes give 16, so 32 hex digits.
	 */
	public static String encrypt(String text, String key) {
		return byte2hex(encrypt(text.getBytes(UTF8), hex2byte(key)));
	}

	public static String decrypt(String hex, String key) {
		return new String(decrypt(hex2byte(hex), hex2byte(key)), UTF8);
	}

	private static byte[] crypt(int mode, byte[] src, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// DESKeySpec takes the first 8 key bytes; fewer throw, and the exception is wrapped
			// below.
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
			return cipher.doFinal(src);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String byte2hex(byte[] b) {
		return HexToString.Bytes2HexString(b);
	}

	public static byte[] hex2byte(String hex) {
		return HexToString.HexString2Bytes(hex);
	}
}
