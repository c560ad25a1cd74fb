/*
 * Unchecked exception raised when loading, encrypting or validating a license fails; its
 * constructors pass through to RuntimeException.
 */
package com.rendato.license;

/**
 * License验证失败异常
 */
public class LicenseValidateException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LicenseValidateException(String msg) {
		super(msg);
	}

	public LicenseValidateException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public LicenseValidateException(Throwable cause) {
		super(cause);
	}

}
