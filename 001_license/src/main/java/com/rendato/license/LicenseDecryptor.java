/*
 * Turns an encrypted license stream back into a License. The caller hands over the key stream and
 * the license stream through the two chained setters, then calls decrypt, which reads the license
 * bytes, passes them with the key stream to RSAUtils.decrypt, and maps the resulting JSON with
 * Jackson. Both streams must be set before decrypt, and any failure is raised as a
 * LicenseException.
 */
package com.rendato.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rendato.license.support.RSAUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class LicenseDecryptor {
	private InputStream decryptFile;
	private InputStream licenseFile;

	public LicenseDecryptor decryptFilePath(InputStream decryptFile) {
		this.decryptFile = decryptFile;
		return this;
	}

	public LicenseDecryptor licenseFilePath(InputStream licenseFile) {
		this.licenseFile = licenseFile;
		return this;
	}

	/**
	 * 解密 (使用公钥解密)
	 * 
	 * @return
	 */
	public License decrypt() {

		try {
			String str = readLicense();
			ObjectMapper objectMapper = new ObjectMapper();
			// The pattern must match the one getAvailableDateText used when the license was
			// written, or availableDate will not parse.
			objectMapper.setDateFormat(License.DATE_FORMAT);
			return objectMapper.readValue(str, License.class);
		} catch (Exception e) {
			throw new LicenseException("license解密出错：" + e);
		}
	}

	/**
	 * 读取授权文件内容
	 * 
	 * @return
	 * @throws Exception
	 */
	private String readLicense() throws Exception {
		byte[] bytes = readFile(licenseFile);
		return RSAUtils.decrypt(decryptFile, bytes);
	}

	/**
	 * 读取文件字节数组
	 * 
	 * @param inputStream
	 * @return
	 */
	public static byte[] readFile(InputStream inputStream) {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(inputStream);
			// The buffer size comes from available() and one read fills it; the passed stream is
			// closed in finally and cannot be read again afterwards.
			byte[] data = new byte[bis.available()];
			bis.read(data);
			return data;
		} catch (Exception e) {
			throw new LicenseException("读取文件数据出错：" + e);
		} finally {
			IOUtils.closeQuietly(bis);
		}
	}

}
