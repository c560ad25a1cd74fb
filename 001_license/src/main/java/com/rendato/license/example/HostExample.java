/*
 * Runs the host's license startup from the command line. It starts a Spring context and may record
 * an uploaded license with the file service. LicenseValidate then loads the license, and the
 * program prints its terms and the modules it does not cover. It also writes this machine's
 * registration file, runs validation, prints the resulting code and checks the given user and unit
 * counts against the limits.
 */
package com.rendato.license.example;

import com.rendato.fs.service.LocalRemotingFileHandle;
import com.rendato.license.License;
import com.rendato.license.LicenseValidate;
import com.rendato.license.LicenseValidateException;
import com.rendato.license.Module;
import com.rendato.license.support.Constants;
import com.rendato.license.support.SpringContextHolder;
import com.rendato.rcm.common.config.Global;
import com.rendato.rcm.modules.sys.entity.SysFile;
import com.rendato.rcm.modules.sys.service.SysFileService;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the host system's part: starts its Spring context, records an uploaded license, then loads
 * and validates the license as the host does at startup.
 * <p>
 * Arguments: userCount unitCount [licenseFile]; licenseFile is recorded in the file service when
 * -DenableFileRemoteService=1.
 */
public final class HostExample {

	public static void main(String[] args) throws Exception {
		// LicenseValidate reads SpringContextHolder once, in its static fields, so the context comes
		// first.
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				SpringContextHolder.class, SysFileService.class, LocalRemotingFileHandle.class);
		// Needs both the setting and a third argument; the record id "license" is the one
		// LicenseValidateTest also saves for LicenseValidate to find.
		if ("1".equals(Global.getDataBaseConfig("enableFileRemoteService")) && args.length > 2) {
			SysFile sysFile = new SysFile();
			sysFile.setId("license");
			sysFile.setPath(args[2]);
			context.getBean(SysFileService.class).save(sysFile);
		}

		LicenseValidate licenseValidate = LicenseValidate.getInstance();
		License license = licenseValidate.getLicense();
		// Modules the license lacks, compared by code; a null module list yields every module.
		List<Module> unauthorized = Constants.getUnauthorizedModules(license.getModules());
		System.out.println("模式：" + license.getModeText());
		System.out.println("客户名称：" + license.getClientName());
		// An unset expiry prints as empty rather than going through the text getter.
		System.out.println("有效期：" + (license.getAvailableDate() == null ? "" : license.getAvailableDateText()));
		System.out.println("最大用户数：" + license.getUserSum() + "，最大单位数：" + license.getAccountSuitSum());
		System.out.println("授权模块：" + names(license.getModules()));
		System.out.println("未授权模块：" + names(unauthorized));

		File registration = new File("registration.rif");
		// Overwrites registration.rif in the working directory on each run; its JSON is what binds
		// a full-mode license to this machine.
		FileUtils.write(registration, licenseValidate.getServerInfo().toJsonString(), "utf-8", false);
		System.out.println("客户注册文件：" + registration.getAbsolutePath());

		try {
			// Only some failures throw, such as the trial's blocked window; others just record
			// their code, so the code is printed below either way.
			licenseValidate.validate();
		} catch (LicenseValidateException e) {
			System.out.println(e.getMessage() + "：" + e.getCause().getMessage());
		}
		Constants.ValidateCode code = license.getValidateCode();
		System.out.println("验证结果：" + code + " " + code.getCode() + " " + code.getText());

		// Both counts are required and must parse as longs, otherwise main stops with an
		// exception.
		long users = Long.parseLong(args[0]);
		long units = Long.parseLong(args[1]);
		// True means the count exceeds the license; a limit of zero never counts as exceeded.
		System.out.println("用户数 " + users + " 超出：" + licenseValidate.validateUserSum(users));
		System.out.println("单位数 " + units + " 超出：" + licenseValidate.validateAccountSuitSum(units));
		context.close();
	}

	private static String names(List<Module> modules) {
		return modules == null ? "" : modules.stream().map(Module::getName).collect(Collectors.joining("、"));
	}
}
