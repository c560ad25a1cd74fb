/*
 * Exercises LicenseValidate against a real Spring context, with keys installed on the class path
 * once for the class. Each test places encrypted licenses in upload folders, the file service or
 * the class path and rebuilds the validator with reBuild so it reloads. It then checks which
 * license wins, the codes validate records, the trial clock kept in UseInformation, and the user
 * and unit limits. Settings, the class-path license and UseInformation are cleared after each
 * test, so every test starts with no license at all.
 */
package com.rendato.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rendato.fs.service.LocalRemotingFileHandle;
import com.rendato.license.support.Constants;
import com.rendato.license.support.Constants.ValidateCode;
import com.rendato.license.support.SpringContextHolder;
import com.rendato.rcm.modules.sys.entity.SysFile;
import com.rendato.rcm.modules.sys.service.SysFileService;

/**
 * LicenseValidate as the host joins it: its Spring context starts before LicenseValidate is first
 * touched, and settings are system properties.
 */
public class LicenseValidateTest {
	private static final long MINUTE = 60 * 1000;

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static AnnotationConfigApplicationContext context;
	private static File useInformation;

	@BeforeClass
	public static void startHost() throws Exception {
		TestKeys.install();
		context = new AnnotationConfigApplicationContext(SpringContextHolder.class, SysFileService.class,
				LocalRemotingFileHandle.class);
		// The trial start time lives here, in the working directory, where an unlicensed validate
		// creates it.
		useInformation = new File(new File("").getCanonicalPath(), "UseInformation");
	}

	@AfterClass
	public static void stopHost() throws Exception {
		context.close();
		TestKeys.uninstall();
	}

	@After
	public void clearSettings() throws Exception {
		System.clearProperty("fileUploadPath");
		System.clearProperty("enableFileRemoteService");
		TestKeys.onClassPath(License.LICENSE_FILE).delete();
		useInformation.delete();
	}

	@Test
	public void loadsFromUploadFolderFileServiceAndClassPath() throws Exception {
		// A license in the upload folder's license directory is found through fileUploadPath.
		File licenseDir = upload("上传客户", License.MODE_SIMPLE, daysFromNow(1), new ServerInfo());
		assertEquals("上传客户", LicenseValidate.reBuild().getLicense().getClientName());

		// Same path, new contents: reBuild reads the file again instead of keeping the earlier
		// license.
		writeLicense(licenseDir, "更换后客户", License.MODE_SIMPLE, daysFromNow(1), new ServerInfo());
		assertEquals("更换后客户", LicenseValidate.reBuild().getLicense().getClientName());

		System.setProperty("enableFileRemoteService", "1");
		File remoteDir = folder.newFolder();
		writeLicense(remoteDir, "远程客户", License.MODE_SIMPLE, daysFromNow(1), new ServerInfo());
		SysFile sysFile = new SysFile();
		sysFile.setId("license");
		sysFile.setPath(new File(remoteDir, License.LICENSE_FILE).getPath());
		context.getBean(SysFileService.class).save(sysFile);
		// fileUploadPath still points at an upload folder here, so the file service record takes
		// precedence over it.
		assertEquals("远程客户", LicenseValidate.reBuild().getLicense().getClientName());

		System.clearProperty("enableFileRemoteService");
		System.clearProperty("fileUploadPath");
		writeLicense(TestKeys.onClassPath(License.LICENSE_FILE).getParentFile(), "类路径客户", License.MODE_SIMPLE, daysFromNow(1),
				new ServerInfo());
		// With neither setting, the license.lic on the class path is used.
		assertEquals("类路径客户", LicenseValidate.reBuild().getLicense().getClientName());
	}

	@Test
	public void fallsBackToTrialLicenseWhenMissingOrDamaged() throws Exception {
		// No license anywhere: reBuild does not throw but gives an unregistered license.
		License license = LicenseValidate.reBuild().getLicense();
		assertEquals(License.MODE_UNREGISTERED, license.getMode());
		assertEquals(ValidateCode.FAIL_UNREGISTERED, license.getValidateCode());

		File upload = folder.newFolder();
		FileUtils.writeStringToFile(new File(upload, "license/license.lic"), "damaged", "utf-8");
		System.setProperty("fileUploadPath", upload.getPath());
		// An unreadable file also falls back to unregistered rather than failing.
		assertEquals(License.MODE_UNREGISTERED, LicenseValidate.reBuild().getLicense().getMode());
	}

	@Test
	public void validateChecksDateAndServerInfo() throws Exception {
		assertEquals(ValidateCode.SUCCESS, validate(License.MODE_SIMPLE, daysFromNow(1), new ServerInfo()));
		// A licensed success never starts the trial clock.
		assertFalse(useInformation.exists());
		// An expired date records FAIL_DATE without throwing, since the helper would otherwise
		// fail the test.
		assertEquals(ValidateCode.FAIL_DATE, validate(License.MODE_SIMPLE, daysFromNow(-1), new ServerInfo()));

		// The registration file the host writes, read back as the generator does.
		String registration = LicenseValidate.getInstance().getServerInfo().toJsonString();
		ServerInfo thisMachine = new ObjectMapper().readValue(registration, ServerInfo.class);
		// Full mode compares the license's server info with this machine's; simple mode above
		// passed with an empty one.
		assertEquals(ValidateCode.SUCCESS, validate(License.MODE_FULL, daysFromNow(1), thisMachine));

		ServerInfo otherMachine = new ObjectMapper().readValue(registration, ServerInfo.class);
		// Changing only the machine id is enough to fail the comparison.
		otherMachine.setMachineId("another-machine");
		assertEquals(ValidateCode.FAIL_SERVER, validate(License.MODE_FULL, daysFromNow(1), otherMachine));
	}

	@Test
	public void trialTimeCycleAllowsThreeMinutesBlocksTwoThenRestarts() throws Exception {
		LicenseValidate.reBuild().validate();
		assertTrue(useInformation.exists());

		// UseInformation holds the trial start in milliseconds; two minutes in is still allowed
		// but coded unregistered.
		FileUtils.writeStringToFile(useInformation, String.valueOf(System.currentTimeMillis() - 2 * MINUTE), "utf-8");
		LicenseValidate licenseValidate = LicenseValidate.reBuild();
		licenseValidate.validate();
		assertEquals(ValidateCode.FAIL_UNREGISTERED, licenseValidate.getLicense().getValidateCode());

		// Four minutes in is the blocked window: validate throws and the code is FAIL_OTHER.
		FileUtils.writeStringToFile(useInformation, String.valueOf(System.currentTimeMillis() - 4 * MINUTE), "utf-8");
		licenseValidate = LicenseValidate.reBuild();
		try {
			licenseValidate.validate();
			fail("between 3 and 5 minutes validate must throw");
		} catch (LicenseValidateException expected) {
			assertEquals(ValidateCode.FAIL_OTHER, licenseValidate.getLicense().getValidateCode());
		}

		long before = System.currentTimeMillis();
		// Past five minutes the cycle restarts, so the stored start is rewritten to the current
		// time, at or after before.
		FileUtils.writeStringToFile(useInformation, String.valueOf(before - 6 * MINUTE), "utf-8");
		LicenseValidate.reBuild().validate();
		assertTrue(Long.parseLong(FileUtils.readFileToString(useInformation, "utf-8")) >= before);
	}

	@Test
	public void limitsAreExceededAboveTheLicensedCountUnlessZero() {
		// The unregistered fallback allows three users and one unit; true means the count is over
		// the limit.
		LicenseValidate licenseValidate = LicenseValidate.reBuild();
		assertFalse(licenseValidate.validateUserSum(3));
		assertTrue(licenseValidate.validateUserSum(4));
		assertFalse(licenseValidate.validateAccountSuitSum(1));
		assertTrue(licenseValidate.validateAccountSuitSum(2));

		// Zero means no limit, so even the largest count passes.
		licenseValidate.getLicense().setUserSum(0);
		assertFalse(licenseValidate.validateUserSum(Long.MAX_VALUE));
	}

	@Test
	public void unauthorizedModulesAreTheOthersByCode() throws Exception {
		upload("模块客户", License.MODE_SIMPLE, daysFromNow(1), new ServerInfo());
		List<Module> licensed = LicenseValidate.reBuild().getLicense().getModules();

		List<String> unauthorized = Constants.getUnauthorizedModules(licensed).stream().map(Module::getCode)
				.collect(Collectors.toList());
		List<String> all = Constants.getAllModules().stream().map(Module::getCode).collect(Collectors.toList());
		// The license holds the first two modules, so the unauthorized ones are the rest in
		// Constants order; null counts as holding none.
		assertEquals(all.subList(2, all.size()), unauthorized);
		assertEquals(all.size(), Constants.getUnauthorizedModules(null).size());
	}

	/**
	 * Only for outcomes where validate does not throw, since any exception fails the calling test.
	 */
	private static ValidateCode validate(int mode, Date date, ServerInfo serverInfo) throws Exception {
		upload("验证客户", mode, date, serverInfo);
		LicenseValidate licenseValidate = LicenseValidate.reBuild();
		licenseValidate.validate();
		return licenseValidate.getLicense().getValidateCode();
	}

	/**
	 * Writes a license into a new upload folder's license/ and points fileUploadPath at it.
	 */
	private static File upload(String clientName, int mode, Date date, ServerInfo serverInfo) throws Exception {
		File upload = folder.newFolder();
		File licenseDir = new File(upload, "license");
		licenseDir.mkdir();
		writeLicense(licenseDir, clientName, mode, date, serverInfo);
		System.setProperty("fileUploadPath", upload.getPath());
		return licenseDir;
	}

	private static void writeLicense(File dir, String clientName, int mode, Date date, ServerInfo serverInfo) {
		// Every license these tests write has five units, 500 users and the first two modules.
		new LicenseEncryptor().dirPath(dir.getPath()).clientName(clientName).mode(mode).availableDate(date)
				.accountSuitSum(5).userSum(500).serverInfo(serverInfo)
				.modules(Constants.getAllModules().subList(0, 2)).encrypt();
	}

	private static Date daysFromNow(int days) {
		// days*24*60 is int and becomes long through MINUTE, so one day adds 86,400,000 ms and -1
		// gives yesterday.
		return new Date(System.currentTimeMillis() + days * 24 * 60 * MINUTE);
	}
}
