package com.rendato.license;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.apache.commons.io.FileUtils;

/**
 * Throwaway RSA key pairs made at run time, put where the class path finds priKey.lic and
 * pubKey.lic.
 */
final class TestKeys {

	static KeyPair create() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	static KeyPair install() throws Exception {
		KeyPair keyPair = create();
		FileUtils.writeByteArrayToFile(onClassPath(License.PRI_KEY_FILE), keyPair.getPrivate().getEncoded());
		FileUtils.writeByteArrayToFile(onClassPath(License.PUB_KEY_FILE), keyPair.getPublic().getEncoded());
		return keyPair;
	}

	static void uninstall() throws Exception {
		onClassPath(License.PRI_KEY_FILE).delete();
		onClassPath(License.PUB_KEY_FILE).delete();
		onClassPath(License.LICENSE_FILE).delete();
	}

	/**
	 * A file in target/test-classes.
	 */
	static File onClassPath(String name) throws Exception {
		return new File(new File(TestKeys.class.getResource("/").toURI()), name);
	}
}
