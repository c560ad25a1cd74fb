/*
 * Writes a license with LicenseEncryptor into a temporary folder using a freshly installed key
 * pair, decrypts it with LicenseDecryptor and checks that every field comes back. It then checks
 * that another pair's public key is rejected with LicenseException. The key files are removed in
 * finally, so later tests find none.
 */
package com.rendato.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.rendato.license.support.Constants;

public class LicenseRoundTripTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void decryptorGivesBackWhatEncryptorWrote() throws Exception {
		PublicKey publicKey = TestKeys.install().getPublic();
		try {
			ServerInfo serverInfo = new ServerInfo();
			serverInfo.setMacAddress(Arrays.asList("02-FC-00-00-00-01", "0A-1B-2C-3D-4E-5F"));
			serverInfo.setCpuSerial("BFEBFBFF000906EA");
			serverInfo.setMainBoardSerial("L1HF65E00X9");
			serverInfo.setMachineId("3d1219c7c4c5404aaa1f6d2a48adfda4");
			// A time of day, not just a date, so the check shows the full timestamp survives.
			Date date = License.DATE_FORMAT.parse("2030-06-30 18:30:00");
			List<Module> modules = Constants.getAllModules().subList(0, 3);

			new LicenseEncryptor().dirPath(folder.getRoot().getPath()).mode(License.MODE_FULL)
					.clientName("北京某某科技有限公司").availableDate(date).accountSuitSum(7).userSum(70)
					.serverInfo(serverInfo).modules(modules).encrypt();
			File licenseFile = new File(folder.getRoot(), License.LICENSE_FILE);
			License license = decrypt(publicKey, licenseFile);

			assertEquals(License.MODE_FULL, license.getMode());
			assertEquals("北京某某科技有限公司", license.getClientName());
			assertEquals(date, license.getAvailableDate());
			assertEquals(7, license.getAccountSuitSum());
			assertEquals(70, license.getUserSum());
			// ServerInfo defines no equals, so its JSON form is compared.
			assertEquals(serverInfo.toJsonString(), license.getServerInfo().toJsonString());
			// The third module's JSON together with the count shows that both order and content
			// are kept.
			assertEquals(modules.get(2).toJsonString(), license.getModules().get(2).toJsonString());
			assertEquals(3, license.getModules().size());

			try {
				decrypt(TestKeys.create().getPublic(), licenseFile);
				fail("another key pair's public key must not decrypt the license");
			} catch (LicenseException expected) {
			}
		} finally {
			TestKeys.uninstall();
		}
	}

	private static License decrypt(PublicKey publicKey, File licenseFile) throws Exception {
		// getEncoded on an RSA public key gives the X.509 SubjectPublicKeyInfo bytes the decryptor
		// is handed as key file contents.
		return new LicenseDecryptor().decryptFilePath(new ByteArrayInputStream(publicKey.getEncoded()))
				.licenseFilePath(new FileInputStream(licenseFile)).decrypt();
	}
}
