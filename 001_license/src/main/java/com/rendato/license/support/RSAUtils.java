/*
 * Encrypts license text with an RSA private key and decrypts it with the matching public key,
 * using PKCS#1 v1.5 padding in ECB mode. Both directions cut the input into blocks sized from the
 * key's modulus and join the cipher output, so text of any length fits.
 */
package com.rendato.license.support;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;

/**
 * RSA加密解密。私钥文件为 PKCS#8 DER，公钥文件为 X.509 SubjectPublicKeyInfo DER
 * (Key.getEncoded() 或 openssl -outform DER 的输出)。
 */
public class RSAUtils {
	private static final String KEY_ALGORITHM = "RSA";
	private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

	/**
	 * 私钥加密，数据按密钥长度分段
	 */
	public static byte[] encrypt(InputStream privateKey, String data) throws Exception {
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		Key key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(IOUtils.toByteArray(privateKey)));
		// PKCS#1 v1.5 padding takes 11 bytes of each block.
		return doFinal(key, Cipher.ENCRYPT_MODE, data.getBytes(StandardCharsets.UTF_8), 11);
	}

	/**
	 * 公钥解密，数据按密钥长度分段
	 */
	public static String decrypt(InputStream publicKey, byte[] data) throws Exception {
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		Key key = keyFactory.generatePublic(new X509EncodedKeySpec(IOUtils.toByteArray(publicKey)));
		return new String(doFinal(key, Cipher.DECRYPT_MODE, data, 0), StandardCharsets.UTF_8);
	}

	private static byte[] doFinal(Key key, int mode, byte[] data, int padding) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(mode, key);
		// Bytes per block: a 1024-bit modulus gives 128, so encryption takes 117 plaintext bytes a
		// block, and 300 bytes become 117+117+66, three 128-byte blocks; decryption passes 0 and
		// reads whole 128-byte blocks.
		int blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8 - padding;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty input runs no block and gives empty output, an empty string after decryption.
		for (int offset = 0; offset < data.length; offset += blockSize) {
			out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
		}
		return out.toByteArray();
	}
}
