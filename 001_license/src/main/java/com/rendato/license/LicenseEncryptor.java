/*
 * Builds a License through chained setters and writes it to disk in encrypted form as license.lic.
 * encrypt loads priKey.lic through Spring's DefaultResourceLoader, encrypts the output of
 * License.toJson with RSAUtils, and writes the bytes under dirPath or the working directory. Since
 * toJson reads serverInfo, modules and availableDate, those must be set before encrypt is called.
 */
package com.rendato.license;

import com.rendato.license.support.RSAUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public final class LicenseEncryptor {
	/**
	 * license文件输出目录
	 */
	private String dirPath;
	/**
	 * Every builder method writes into this single instance, so one encryptor describes one
	 * license.
	 */
	private License license = new License();
	private static ResourceLoader resourceLoader = new DefaultResourceLoader();

	public LicenseEncryptor dirPath(String dirPath) {
		this.dirPath = dirPath;
		return this;
	}

	public LicenseEncryptor mode(int mode) {
		license.setMode(mode);
		return this;
	}
	

	public LicenseEncryptor availableDate(Date availableDate) {
		license.setAvailableDate(availableDate);
		return this;
	}

	public LicenseEncryptor macAddresses(List<String> macAddresses) {
		license.setMacs(macAddresses);
		return this;
	}
	public LicenseEncryptor serverInfo(ServerInfo serverInfo) {
		license.setServerInfo(serverInfo);
		return this;
	}

	
	public LicenseEncryptor modules(List<Module> modules) {
		license.setModules(modules);
		return this;
	}

	public LicenseEncryptor clientName(String clientName) {
		license.setClientName(clientName);
		return this;
	}

	public LicenseEncryptor models(List<Model> models) {
		license.setModels(models);
		return this;
	}
	
	public LicenseEncryptor accountSuitSum(int accountSuitSum) {
		license.setAccountSuitSum(accountSuitSum);
		return this;
	}
	
	public LicenseEncryptor userSum(int userSum) {
		license.setUserSum(userSum);
		return this;
	}

	/**
	 * 加密（使用私钥加密）
	 */
	public void encrypt() {
		// Any failure, including the LicenseValidateException raised by encryptLicense, is wrapped
		// again as a LicenseException whose message carries the inner exception text.
		try {
			encryptLicense();
		} catch (Exception e) {
			throw new LicenseException("加密license文件出错：" + e);
		}
	}


	private void encryptLicense() {
		InputStream priKeyIs = null;
		try {
			// A bare name with no prefix is resolved by DefaultResourceLoader as a classpath
			// resource.
			Resource priKeyResource = resourceLoader.getResource(License.PRI_KEY_FILE);
			priKeyIs = priKeyResource.getInputStream();

			byte[] encryptBytes = RSAUtils.encrypt(priKeyIs, license.toJson());

			// Adds a trailing slash so the file name joins cleanly, e.g. "out" becomes
			// "out/license.lic"; the field itself is changed, so later calls keep the slash.
			if(dirPath != null && !dirPath.endsWith("/")) {
				dirPath += "/";
			}
			
			// 未指定目录时写入当前目录
			LicenseEncryptor.writeFile(encryptBytes, (dirPath != null ? dirPath : "") + License.LICENSE_FILE);
		} catch (Exception ex) {
			throw new LicenseValidateException("License加载失败", ex);
		} finally {
			IOUtils.closeQuietly(priKeyIs);
		}
	}

	/**
	 * 将二进制文件写入文件
	 * 
	 * @param data
	 * @param fileName
	 */
	public static void writeFile(byte[] data, String fileName) {
		// FileOutputStream replaces any existing file of that name; flush and close run in
		// finally, and a failure there also becomes a LicenseException.
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(fileName));
			bos.write(data);
		} catch (Exception e) {
			throw new LicenseException("写入文件出错：" + e);
		} finally {
			if (bos != null) {
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					throw new LicenseException("关闭文件出错：" + e);
				}
			}
		}
	}

}
