/*
 * Unchecked, message-only error; ServerInfo raises it when JSON writing fails, and tests expect it
 * from decryption.
 */
package com.rendato.license;

/**
 * License加密、解密异常
 */
public class LicenseException extends RuntimeException {
	/**
	 * Unchecked, like LicenseValidateException.
	 */
	private static final long serialVersionUID = 1L;

	public LicenseException(String msg) {
		super(msg);
	}

}
