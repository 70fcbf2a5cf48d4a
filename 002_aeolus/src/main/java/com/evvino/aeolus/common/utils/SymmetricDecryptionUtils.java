/*
 * Decrypts byte arrays with DES, triple DES or AES in ECB mode with PKCS5 padding. Each public
 * method builds its algorithm's key from raw bytes, and all three share one Cipher setup in
 * decrypt.
 */
package com.evvino.aeolus.common.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称解密工具(DES/3DES/AES,ECB模式,PKCS5填充)
 */
public abstract class SymmetricDecryptionUtils {

	public static byte[] decryptByDES(byte[] data, byte[] key) throws Exception {
		// DESKeySpec reads the first 8 bytes and rejects shorter keys.
		SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
		return decrypt("DES/ECB/PKCS5Padding", secretKey, data);
	}

	public static byte[] decryptBy3DES(byte[] data, byte[] key) throws Exception {
		// DESedeKeySpec needs at least 24 key bytes.
		SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key));
		return decrypt("DESede/ECB/PKCS5Padding", secretKey, data);
	}

	public static byte[] decryptByAES(byte[] data, byte[] key) throws Exception {
		return decrypt("AES/ECB/PKCS5Padding", new SecretKeySpec(key, "AES"), data);
	}

	private static byte[] decrypt(String transformation, SecretKey key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, key);
		// A new Cipher is created on every call, so no cipher state is shared between calls.
		// doFinal also removes the padding.
		return cipher.doFinal(data);
	}
}
