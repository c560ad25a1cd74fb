/*
 * Builds a Swing window that collects license terms and hands them to LicenseEncryptor, which
 * writes a license into a chosen directory; it can also decrypt an existing .lic file with a
 * bundled public key and save its contents as pretty JSON beside it. main creates the frame and
 * calls init, which must run before any button is used because it creates every field that
 * encryptLicense reads. The builder methods and listeners fill shared state (mode, availDate, the
 * text fields, selectModules, serverInfo), and encryptLicense reads all of it when the "run"
 * button fires. dirPath starts as the working directory and changes only through the "save"
 * button.
 */
package com.rendato.license.gen;

import com.sunking.swing.JDatePicker;
import com.sunking.swing.JDirChooser;
import com.rendato.license.License;
import com.rendato.license.LicenseDecryptor;
import com.rendato.license.LicenseEncryptor;
import com.rendato.license.Module;
import com.rendato.license.ServerInfo;
import com.rendato.license.support.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.StringUtils;

/**
 * The frame is also the listener for the three toolbar buttons, which actionPerformed tells apart
 * by action command.
 */
public final class LicenseGenerator extends JFrame implements ActionListener {
	private static final long serialVersionUID = 5279852667296022605L;

	/**
	 * A path without a prefix resolves against the classpath, which is how "pubKey.lic" is found
	 * when a license is checked.
	 */
	private static ResourceLoader resourceLoader = new DefaultResourceLoader();
	/**
	 * Each entry maps "name" to display text and "value" to the numeric mode code; the first entry
	 * added is the combo's initial selection.
	 */
	private Vector<Map<String, String>> modeValues = new Vector<>();
	private JComboBox mode;
	private JDatePicker availDate;
	private File dirPath;
	private JTable macTable;
	private JTextField clientName, accountSuitSum, userSum;
	/**
	 * Loaded once when the frame is created; both the checkbox grid and getModules work from this
	 * same list and order.
	 */
	private List<Module> allModules = Constants.getAllModules();
	/**
	 * Holds module names, not Module objects, so modules that share a name share one entry; it
	 * starts full because every checkbox is created checked.
	 */
	private Set<String> selectModules = new HashSet<>();
	/**
	 * Stays null until a .rif file parses; generation in mode "2" refuses to run without it.
	 */
	private ServerInfo serverInfo = null;

	/**
	 * initModeValues must run before buildModeComp because the combo is built from the vector it
	 * fills.
	 */
	public void init() throws FileNotFoundException {
		dirPath = new File(System.getProperty("user.dir"));
		initFrame();
		initModeValues();
		JToolBar toolBar = buildToolBar();
		add(toolBar, BorderLayout.NORTH);

		JPanel mainPanel = new JPanel();
		// With a null layout, each builder places its components at absolute pixel bounds sized
		// for the fixed 520x400 frame.
		mainPanel.setLayout(null);
		add(mainPanel, BorderLayout.CENTER);
		buildClientName(mainPanel);
		buildModeComp(mainPanel);
		buildAccountSuitSumTextField(mainPanel);
		buildUserSumTextField(mainPanel);
		buildAvailDateComp(mainPanel);
		buildRegistrationInFileSelect(mainPanel);
		buildModulesCheckBox(mainPanel);

		setTitle("license生成器");
		setVisible(true);
	}

	private void initFrame() {
		// The frame is not resizable because the null-layout bounds below do not adapt to size
		// changes.
		setSize(520, 400);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocationRelativeTo(null);
		setResizable(false);
		setLayout(new BorderLayout());
		setFont(new Font("微软雅黑", Font.BOLD, 12));

		// Both this path and the button icon paths are relative, so they resolve against the
		// working directory the program is started from.
		Image image = Toolkit.getDefaultToolkit().getImage("imgs/license.jpg");
		this.setIconImage(image);
	}

	/**
	 * Adds the display order 商售 (code 2), 集群 (code 3), 测试 (code 1); getMode returns the code
	 * string and encryptLicense turns it into an Integer.
	 */
	private void initModeValues() {
		Map<String, String> map = new HashMap<>();// name:商售 value:2
		map.put("name", "  商        售");
		map.put("value", "2");
		modeValues.add(map);

		map = new HashMap<>();// name:集群 value:3
		map.put("name", "  集        群");
		map.put("value", "3");
		modeValues.add(map);

		map = new HashMap<>();// name:测试 value:1
		map.put("name", "  测        试");
		map.put("value", "1");
		modeValues.add(map);
	}

	public JToolBar buildToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		JButton savebut = new JButton("位置");
		savebut.setSize(80, 50);
		savebut.setIcon(new ImageIcon("imgs/save.jpg"));
		savebut.setToolTipText("位置");
		savebut.setHorizontalTextPosition(SwingConstants.CENTER);
		savebut.setVerticalTextPosition(SwingConstants.BOTTOM);
		// The "位置" button sends "save" and picks the output directory, while the "保存" button sends
		// "run" and generates the license.
		savebut.setActionCommand("save");
		savebut.addActionListener(this);

		JButton runbut = new JButton("保存");
		runbut.setSize(80, 50);
		runbut.setIcon(new ImageIcon("imgs/run.jpg"));
		runbut.setActionCommand("run");
		runbut.setToolTipText("保存");
		runbut.setHorizontalTextPosition(SwingConstants.CENTER);
		runbut.setVerticalTextPosition(SwingConstants.BOTTOM);
		runbut.addActionListener(this);

		JButton licensebut = new JButton("验证license");
		licensebut.setSize(80, 50);
		licensebut.setIcon(new ImageIcon("imgs/license.jpg"));
		licensebut.setActionCommand("license");
		licensebut.setToolTipText("验证license");
		licensebut.setHorizontalTextPosition(SwingConstants.CENTER);
		licensebut.setVerticalTextPosition(SwingConstants.BOTTOM);
		licensebut.addActionListener(this);

		toolBar.add(savebut);
		toolBar.add(runbut);
		toolBar.add(licensebut);
		toolBar.addSeparator();
		return toolBar;
	}

	private void buildClientName(JPanel panel) {
		JLabel label = new JLabel("客户名称：");
		label.setBounds(30, 20, 100, 24);
		panel.add(label);

		clientName = new JTextField();
		clientName.setBounds(120, 20, 100, 24);
		panel.add(clientName);
	}

	private void buildModeComp(JPanel panel) {
		JLabel label = new JLabel("模　　　式：");
		label.setBounds(305, 80, 100, 24);
		panel.add(label);

		// The raw JComboBox holds the maps themselves, so the renderer must pull out "name" and
		// getMode pulls out "value".
		mode = new JComboBox(this.modeValues);
		mode.setRenderer(new ModeValueRenderer());
		mode.setBounds(378, 80,100,24);
		panel.add(mode);
	}

	private void buildAccountSuitSumTextField(JPanel panel) {
		JLabel label = new JLabel("最大单位数：");
		label.setBounds(30, 50, 100, 24);
		panel.add(label);

		accountSuitSum = new JTextField();
		accountSuitSum.setToolTipText("请输入允许新建单位的数量");
		accountSuitSum.setBounds(120, 50, 100, 24);
		// Only digits get in, so the later Integer.parseInt sees digits only; a value too large
		// for an int still throws, and encryptLicense reports that in its failure dialog.
		accountSuitSum.setDocument(new NumberDocument());
		panel.add(accountSuitSum);
	}

	private void buildUserSumTextField(JPanel panel) {
		JLabel label = new JLabel("最大用户数：");
		label.setBounds(305, 50, 100, 24);
		panel.add(label);

		userSum = new JTextField();
		userSum.setToolTipText("请输入允许新建用户的数量");
		userSum.setBounds(378, 50, 100, 24);
		userSum.setDocument(new NumberDocument());
		panel.add(userSum);
	}

	private void buildAvailDateComp(JPanel panel) {
		JLabel label = new JLabel("有效日期：");
		label.setBounds(30, 80, 100, 24);
		panel.add(label);

		// 默认有效期：明年的最后一天
		Calendar nextYearLastDay = Calendar.getInstance();
		// For current year Y: moving forward two years gives year Y+2, jumping to its first day
		// gives January 1 of Y+2, and stepping back one day gives December 31 of Y+1.
		nextYearLastDay.add(Calendar.YEAR, 2);
		nextYearLastDay.set(Calendar.DAY_OF_YEAR, 1);
		nextYearLastDay.add(Calendar.DAY_OF_YEAR, -1);

		availDate = new JDatePicker(1, nextYearLastDay.getTime());
		availDate.setBounds(120, 80, 100, 24);
		panel.add(availDate);
	}

	private void buildRegistrationInFileSelect(JPanel mainPanel) {
		JButton selectFile = new JButton("上传客户注册文件");
		selectFile.setBounds(305, 20, 173, 24);
		selectFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.showDialog(new JLabel(), "选择");
				File file = jfc.getSelectedFile();
				if (file == null) {
					return;
				}
				// The extension check ignores case, so ".RIF" is accepted too.
				if (file.getName().toLowerCase().endsWith(".rif")) {
					try {
						FileInputStream fis = new FileInputStream(file);
						long fileLength = file.length();
						// The whole file is read into one array sized from the file length and
						// decoded with the platform default charset before JSON mapping.
						byte[] bb = new byte[(int) fileLength];
						fis.read(bb);
						fis.close();

						serverInfo = JsonMapper.getInstance().fromJson(new String(bb), ServerInfo.class);
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(jfc, "注册文件解析失败！");
					}
				} else {
					JOptionPane.showMessageDialog(jfc, "请选择正确的注册文件");
				}
			}
		});
		mainPanel.add(selectFile);
	}

	private void buildModulesCheckBox(JPanel mainPanel) {
		JLabel label = new JLabel("授权模块：");
		label.setBounds(30, 112, 100, 24);
		mainPanel.add(label);

		int x = 1, y = 0;
		for (int i = 0; i < allModules.size(); i++) {
			JCheckBox jCheckBox = new JCheckBox(allModules.get(i).getName(), true);
			// Lays the boxes out four to a row: i=0..3 go to x=100,200,300,400 on row y=112; at
			// i=4 y becomes 1 (y=142) and x, reset after i=3, starts again at 100.
			y = (i != 0 && i % 4 == 0) ? i / 4 : y;
			jCheckBox.setBounds(x * 100, 112 + y * 30, 100, 20);
			x = (i != 0 && (i + 1) % 4 == 0) ? 1 : (x + 1);
			// Each box starts checked, so its name is added here to match the initial state.
			selectModules.add(allModules.get(i).getName());

			jCheckBox.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// The checkbox text is the module name, so it serves directly as the key into
					// selectModules.
					JCheckBox checkBox = (JCheckBox) e.getSource();
					if (checkBox.isSelected()) {
						selectModules.add(checkBox.getText());
					} else {
						selectModules.remove(checkBox.getText());
					}
				}
			});
			mainPanel.add(jCheckBox);
		}
	}

	class NumberDocument extends PlainDocument {
		public NumberDocument() {
			super();
		}

		/**
		 * Digits are packed into the front of the same array and the rest dropped: pasting "1a2-3"
		 * inserts "123", and text with no digits inserts an empty string.
		 */
		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {

			if (str == null) {
				return;
			}

			char[] s = str.toCharArray();
			int length = 0;
			for (int i = 0; i < s.length; i++) {
				if ((s[i] >= '0') && (s[i] <= '9')) {
					s[length++] = s[i];
				}
			}

			super.insertString(offset, new String(s, 0, length), attr);
		}
	}

	private class ModeValueRenderer extends JLabel implements ListCellRenderer {
		private static final long serialVersionUID = -4283064266602601806L;

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// A single label is reused for every row; values that are not maps leave the text from
			// the previous row unchanged.
			if (value instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, String> mapValue = (Map<String, String>) value;
				setText(mapValue.get("name"));
			}

			return this;
		}
	}

	@SuppressWarnings("unused")
	private JScrollPane buildMacTable() {
		String[] columnNames = { "序号", "MAC地址" };
		String[][] data = { { "1", null }, { "2", null }, { "3", null }, { "4", null }, { "5", null }, { "6", null },
				{ "7", null }, { "8", null }, { "9", null }, { "10", null }, };

		macTable = new JTable(data, columnNames);
		macTable.setFillsViewportHeight(true);

		DefaultTableModel model = new DefaultTableModel(data, columnNames) {
			private static final long serialVersionUID = -3422863177756031534L;

			public boolean isCellEditable(int row, int column) {// 仅MAC地址列可编辑
				if (column == 1) {
					return true;
				}
				return false;
			}
		};

		macTable.setModel(model);

		// 设置行号和其他列的宽度
		TableColumn num = macTable.getColumnModel().getColumn(0);
		num.setPreferredWidth(50);
		DefaultTableCellRenderer r = new DefaultTableCellRenderer();
		r.setHorizontalAlignment(SwingConstants.CENTER); // 设置单元格的内容居中。
		num.setCellRenderer(r);

		TableColumn mac = macTable.getColumnModel().getColumn(1);
		mac.setPreferredWidth(700);
		// 加入滚动条
		JScrollPane jsPane = new JScrollPane(macTable);
		jsPane.setBounds(30, 90, 450, 182);
		jsPane.setBorder(new LineBorder(Color.GRAY, 1));

		return jsPane;
	}

	private List<String> getMacAddressForText() {
		int count = macTable.getRowCount();
		List<String> result = new ArrayList<String>();

		for (int i = 0; i < count; i++) {
			String mac = (String) macTable.getValueAt(i, 1);
			if (StringUtils.hasText(mac)) {
				result.add(mac);
			}
		}
		return result;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if ("run".equals(e.getActionCommand())) {
			encryptLicense();
		} else if ("save".equals(e.getActionCommand())) {
			// A cancelled dialog returns null, which keeps the previous directory.
			File f = JDirChooser.showDialog(this, "存储目录", true, dirPath, "License存放路径");
			if (f != null) {
				dirPath = f;
			}
		} else if ("license".equals(e.getActionCommand())) {
			JFileChooser jfc = new JFileChooser();
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.showDialog(new JLabel(), "选择license文件");
			File file = jfc.getSelectedFile();
			if (file == null) {
				return;
			}
			// Like the registration check, the ".lic" test ignores case.
			if (file.getName().toLowerCase().endsWith(".lic")) {
				LicenseDecryptor decryptor = new LicenseDecryptor();

				InputStream pubKeyIs = null;
				try {
					FileInputStream fis = new FileInputStream(file);

					pubKeyIs = resourceLoader.getResource("pubKey.lic").getInputStream();

					// The decryptor gets the public-key stream and the license stream through
					// chained setters before decrypt is called.
					License license = decryptor.decryptFilePath(pubKeyIs).licenseFilePath(fis).decrypt();

					String pretty = JsonMapper.getInstance().writerWithDefaultPrettyPrinter()
							.writeValueAsString(license);

					// Every ".lic" in the absolute path becomes ".rif", e.g. "d:/x/a.lic" becomes
					// "d:/x/a.rif"; an existing file there is overwritten, not appended.
					File outputFile = new File(file.getAbsolutePath().replace(".lic", ".rif"));
					FileUtils.write(outputFile, pretty, "utf-8", false);

					try {
						// This uses Windows Explorer to highlight the output file; where that
						// command cannot start, the IOException is only printed and the export
						// still counts as done.
						Runtime.getRuntime().exec("explorer /select, " + outputFile.getPath());
					} catch (IOException exception) {
						exception.printStackTrace();
					}
					System.out.println("已将注册文件信息导出至：" + outputFile.getPath());
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this, "验证出错" + ex.getMessage());
					ex.printStackTrace();
				} finally {
					// closeQuietly tolerates the null left when loading the key failed before the
					// stream opened.
					IOUtils.closeQuietly(pubKeyIs);
				}
			} else {
				JOptionPane.showMessageDialog(this, "请选择正确的license文件");
			}
		}
	}

	private void encryptLicense() {
		LicenseEncryptor encryptor = new LicenseEncryptor();
		try {

			encryptor.dirPath(dirPath.getAbsolutePath());
			// A blank name is sent as an empty string rather than null.
			encryptor.clientName(StringUtils.isEmpty(clientName.getText()) ? "" : clientName.getText());
			// If no map is selected getMode returns null, Integer.valueOf throws, and the catch
			// below shows the failure dialog.
			encryptor.mode(Integer.valueOf(getMode()));
			encryptor.accountSuitSum(
					StringUtils.isEmpty(accountSuitSum.getText()) ? 5 : Integer.parseInt(accountSuitSum.getText()));
			encryptor.userSum(StringUtils.isEmpty(userSum.getText()) ? 500 : Integer.parseInt(userSum.getText()));
			encryptor.availableDate(getAvailDate());

			// Only the 商售 mode needs the uploaded registration data; the other modes get an empty
			// ServerInfo.
			if ("2".equals(getMode())) {
				if (this.serverInfo == null) {
					throw new RuntimeException("未上传客户注册文件");
				}
				encryptor.serverInfo(this.serverInfo);
			} else {
				encryptor.serverInfo(new ServerInfo());
			}

			encryptor.modules(getModules());
			encryptor.encrypt();

			try {
				// Opens Explorer with license.lic in the chosen directory selected; failure to
				// launch is only printed.
				Runtime.getRuntime().exec("explorer /select, " + dirPath.getAbsolutePath() + "\\license.lic");
			} catch (IOException exception) {
				exception.printStackTrace();
			}
			System.out.println("已将注册文件信息导出至：" + dirPath.getAbsolutePath());
		} catch (Exception e) {
			// Every failure in building or encrypting the license, including the missing
			// registration file, ends here with its message shown in a dialog.
			JOptionPane.showMessageDialog(this, "license生成失败 : " + e.getMessage());
		}
	}

	private Date getAvailDate() throws ParseException {
		return availDate.getSelectedDate();
	}

	private List<Module> getModules() {
		// Filtering allModules keeps the modules in their original order.
		List<Module> result = allModules.stream().filter(item -> {
			return selectModules.contains(item.getName());
		}).collect(Collectors.toList());
		// Unchecking every box does not yield an empty list: all modules are licensed instead.
		return result.size() == 0 ? allModules : result;
	}

	private String getMode() {

		Object value = mode.getSelectedItem();
		// The selected item is one of the maps from modeValues, so its "value" entry is the mode
		// code string.
		if (value instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) value;

			return map.get("value");
		}

		return null;
	}

	public static void main(String[] args) throws Exception {
		// Construction only sets field defaults; the window appears once init finishes.
		LicenseGenerator frame = new LicenseGenerator();
		frame.init();
	}

}
