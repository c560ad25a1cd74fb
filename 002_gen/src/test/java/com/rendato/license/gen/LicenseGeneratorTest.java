/*
 * Drives the generator's Swing form as a user would. With a fresh private key on the class path,
 * it fills the form on the event thread, unticks modules and presses save. It then decrypts the
 * written license with the matching public key and checks each field. The key and license file are
 * deleted and the frame disposed even when the test fails.
 */
package com.rendato.license.gen;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.rendato.license.License;
import com.rendato.license.LicenseDecryptor;
import com.rendato.license.Module;
import com.rendato.license.support.Constants;

public class LicenseGeneratorTest {

	@Test(timeout = 60000)
	public void saveWritesTheFormIntoLicense() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		// The private key goes at the class-path root under its usual file name, where the
		// generator is expected to find it.
		File priKey = new File(new File(getClass().getResource("/").toURI()), License.PRI_KEY_FILE);
		FileUtils.writeByteArrayToFile(priKey, keyPair.getPrivate().getEncoded());
		// The output folder starts as the working folder, target/ under the tests.
		File licenseFile = new File(System.getProperty("user.dir"), License.LICENSE_FILE);
		LicenseGenerator frame = new LicenseGenerator();
		try {
			// Swing components are built and changed on the event thread; init's checked
			// exceptions are rethrown unchecked so a failure reaches the test.
			SwingUtilities.invokeAndWait(() -> {
				try {
					frame.init();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				List<Component> components = components(frame.getContentPane());
				// Exact class match skips JTextField subclasses; the remaining fields, in layout
				// order, are client name, unit count and user count, as the assertions confirm.
				List<JTextField> fields = components.stream().filter(c -> c.getClass() == JTextField.class)
						.map(c -> (JTextField) c).collect(Collectors.toList());
				fields.get(0).setText("测试客户");
				fields.get(1).setText("7");
				fields.get(2).setText("70");
				// Third entry of the first combo box; the mode and expiry asserted below depend on
				// it.
				components.stream().filter(c -> c instanceof JComboBox).map(c -> (JComboBox<?>) c).findFirst().get()
						.setSelectedIndex(2);
				List<JCheckBox> modules = components.stream().filter(c -> c instanceof JCheckBox)
						.map(c -> (JCheckBox) c).collect(Collectors.toList());
				// Only the first two module boxes stay ticked, matching the first two of
				// Constants.getAllModules.
				modules.subList(2, modules.size()).forEach(box -> box.setSelected(false));
				components.stream().filter(c -> c instanceof AbstractButton && "保存".equals(((AbstractButton) c).getText()))
						.map(c -> (AbstractButton) c).findFirst().get().doClick();
			});

			License license = new LicenseDecryptor()
					.decryptFilePath(new ByteArrayInputStream(keyPair.getPublic().getEncoded()))
					.licenseFilePath(new FileInputStream(licenseFile)).decrypt();
			assertEquals("测试客户", license.getClientName());
			assertEquals(7, license.getAccountSuitSum());
			assertEquals(70, license.getUserSum());
			assertEquals(License.MODE_SIMPLE, license.getMode());
			// Only the yyyy-MM-dd part is compared, so the stored time of day does not matter.
			assertEquals((Calendar.getInstance().get(Calendar.YEAR) + 1) + "-12-31",
					license.getAvailableDateText().substring(0, 10));
			assertEquals(codes(Constants.getAllModules().subList(0, 2)), codes(license.getModules()));
		} finally {
			frame.dispose();
			priKey.delete();
			licenseFile.delete();
		}
	}

	/**
	 * Depth-first, parent before its children, so the order follows the layout nesting.
	 */
	private static List<Component> components(Container container) {
		List<Component> result = new ArrayList<>();
		for (Component component : container.getComponents()) {
			result.add(component);
			if (component instanceof Container) {
				result.addAll(components((Container) component));
			}
		}
		return result;
	}

	private static List<String> codes(List<Module> modules) {
		return modules.stream().map(Module::getCode).collect(Collectors.toList());
	}
}
