/*
 * Holds the terms of one license: mode, client name, expiry date, allowed MAC addresses,
 * account-suit and user limits, bound server details, models and modules, plus a check result
 * passed on to business code. LicenseEncryptor fills an instance through the setters and encrypts
 * the text from toJson, and LicenseDecryptor maps the decrypted JSON back onto the setters with
 * Jackson, using DATE_FORMAT for the date. DefaultLicense builds the trial instance used when no
 * license can be loaded. toJsonString is a second serialization that writes macs and models in
 * place of serverInfo and modules.
 */
package com.rendato.license;

import com.rendato.license.support.ComputerInfoUtils;
import com.rendato.license.support.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public final class License {
	/**
	 * license文件名称
	 */
	public static final String LICENSE_FILE = "license.lic";
	/**
	 * 公钥文件名称
	 */
	public static final String PUB_KEY_FILE = "pubKey.lic";
	/**
	 * 私钥文件名称
	 */
	public static final String PRI_KEY_FILE = "priKey.lic";

	/**
	 * 试用模式
	 */
	public static final int MODE_UNREGISTERED = -1;
	
	/**
	 * 测试加密模式
	 */
	public static final int MODE_SIMPLE = 1;
	/**
	 * 商业加密模式
	 */
	public static final int MODE_FULL = 2;
	/**
	 * 集群加密模式
	 */
	public static final int MODE_CLUSTER = 3;

	/**
	 * 时间格式化
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	
	/**
	 * 加密模式 -1-试用 1-测试 2-商业
	 */
	private int mode = 1;

	/**
	 * 允许绑定的MAC地址
	 */
	private List<String> macs = new ArrayList<String>();
	/**
	 * 客户名称
	 */
	private String clientName;

	/**
	 * 许可证有效期
	 */
	private Date availableDate;

	/**
	 * Model entries, written as the "models" array by toJsonString and left out by toJson; starts
	 * as an empty list rather than null.
	 */
	private List<Model> models = new ArrayList<>();
	
	/**
	 * 订阅号数量
	 */
	private int accountSuitSum;
	

	/**
	 * 用户数量
	 */
	private int userSum;
	/**
	 * 绑定的服务器信息
	 */
	private ServerInfo serverInfo;

	/**
	 * 模块信息
	 */
	private List<Module> modules;
	
	/**
	 * 非具体参数,传输校验结果到业务系统
	 */
	private Constants.ValidateCode validateCode;

	/**
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	

	/**
	 * @return the modeText
	 */
	public String getModeText() {
		// Any other code gives an empty string.
		switch (mode) {
		// Maps the numeric mode to its display label; with no mode set, the field's starting value
		// 1 gives the MODE_SIMPLE label.
		case MODE_UNREGISTERED:
			return "试用";
		case MODE_SIMPLE:
			return "测试";
		case MODE_FULL:
			return "商售";
		case MODE_CLUSTER:
			return "集群";
		default:
			return "";
		}
	}

	/**
	 * 获取允许绑定的MAC地址
	 * 
	 * @return
	 */
	public List<String> getMacs() {
		return macs;
	}

	/**
	 * 设置允许绑定的MAC地址
	 * 
	 * @param macs
	 */
	public void setMacs(List<String> macs) {
		this.macs = macs;
	}

	/**
	 * @return the clientName
	 */
	public String getClientName() {
		return clientName;
	}

	/**
	 * @param clientName
	 *            the clientName to set
	 */
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	/**
	 * Appends to whatever list setMacs last installed, or to the starting empty list if setMacs
	 * was never called.
	 */
	public void addMac(String mac) {
		macs.add(mac);
	}

	/**
	 * @return the availableDate
	 */
	public Date getAvailableDate() {
		return availableDate;
	}

	/**
	 * @param availableDate
	 *            the availableDate to set
	 */
	public void setAvailableDate(Date availableDate) {
		this.availableDate = availableDate;
	}


	public String getAvailableDateText() {
		// availableDate must be set before either JSON method runs, since both call this; the text
		// follows the pattern yyyy-MM-dd HH:mm:ss.
		return DATE_FORMAT.format(availableDate);
	}

	/**
	 * @return the models
	 */
	public List<Model> getModels() {
		return models;
	}

	/**
	 * @param models the models to set
	 */
	public void setModels(List<Model> models) {
		this.models = models;
	}

	/**
	 * @return the accountSuitSum
	 */
	public int getAccountSuitSum() {
		return accountSuitSum;
	}

	/**
	 * @param accountSuitSum the accountSuitSum to set
	 */
	public void setAccountSuitSum(int accountSuitSum) {
		this.accountSuitSum = accountSuitSum;
	}

	/**
	 * @return the userSum
	 */
	public int getUserSum() {
		return userSum;
	}

	/**
	 * @param userSum the userSum to set
	 */
	public void setUserSum(int userSum) {
		this.userSum = userSum;
	}
	
	

	/**
	 * @return the serverInfo
	 */
	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	/**
	 * @param serverInfo the serverInfo to set
	 */
	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the modules
	 */
	public List<Module> getModules() {
		return modules;
	}

	/**
	 * @param modules the modules to set
	 */
	public void setModules(List<Module> modules) {
		this.modules = modules;
	}

	/**
	 * @return the validateCode
	 */
	public Constants.ValidateCode getValidateCode() {
		return validateCode;
	}

	/**
	 * @param validateCode the validateCode to set
	 */
	public void setValidateCode(Constants.ValidateCode validateCode) {
		this.validateCode = validateCode;
	}
	
	/**
	 * 初始化license
	 * @return
	 */
	public static License DefaultLicense() {
		// The trial license: mode -1, one account suit, three users, this machine's server info
		// and every module, with no expiry date or client name.
		License defaultLicense = new License();
		defaultLicense.setAccountSuitSum(1);
		defaultLicense.setUserSum(3);
		defaultLicense.setMode(-1);
		defaultLicense.setServerInfo(ComputerInfoUtils.getServerInfo());
		defaultLicense.setModules(Constants.getAllModules());
		// FAIL_UNREGISTERED means LicenseValidate.validate skips the expiry and hardware checks
		// and goes straight to the timed-use check.
		defaultLicense.setValidateCode(Constants.ValidateCode.FAIL_UNREGISTERED);
		return defaultLicense;
	}
	

	/**
	 * Numbers are written as quoted strings, so mode 2 becomes "mode":"2", and a null clientName
	 * becomes the text "null" inside quotes.
	 */
	public String toJsonString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		
		sb.append("\"mode\":");
		sb.append("\"").append(getMode()).append("\"");
		sb.append(",");
		
		sb.append("\"accountSuitSum\":");
		sb.append("\"").append(getAccountSuitSum()).append("\"");
		sb.append(",");
		
		sb.append("\"userSum\":");
		sb.append("\"").append(getUserSum()).append("\"");
		sb.append(",");
		
		sb.append("\"macs\":");
		sb.append(toArrayString(getMacs()));
		sb.append(",");
		
		sb.append("\"clientName\":");
		sb.append("\"").append(getClientName()).append("\"");
		sb.append(",");
		
		sb.append("\"availableDate\":");
		sb.append("\"").append(getAvailableDateText()).append("\"");
		sb.append(",");
		
		sb.append("\"models\":");
		sb.append("[");
		for (int i = 0; i < models.size(); i++) {
			Model model = models.get(i);
			sb.append(model.toJsonString());
			// Adds a comma after every model but the last; for three models, commas follow indexes
			// 0 and 1 only.
			if ((i + 1) != models.size()) {
				sb.append(",");
			}
		}
		sb.append("]");
		sb.append("}");

		return sb.toString();
	}

	/**
	 * The form that LicenseEncryptor encrypts: it includes serverInfo and modules but not macs or
	 * models, and serverInfo and modules must be non-null because both are dereferenced here.
	 */
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		
		sb.append("\"mode\":");
		sb.append("\"").append(getMode()).append("\"");
		sb.append(",");
		
		sb.append("\"accountSuitSum\":");
		sb.append("\"").append(getAccountSuitSum()).append("\"");
		sb.append(",");
		
		sb.append("\"userSum\":");
		sb.append("\"").append(getUserSum()).append("\"");
		sb.append(",");
		
		sb.append("\"clientName\":");
		sb.append("\"").append(getClientName()).append("\"");
		sb.append(",");
		
		sb.append("\"availableDate\":");
		sb.append("\"").append(getAvailableDateText()).append("\"");
		sb.append(",");
		
		sb.append("\"serverInfo\":").append(getServerInfo().toJsonString());
		sb.append(",");
		

		// joining with "[" and "]" gives "[]" for an empty module list.
		sb.append("\"modules\":").append(getModules().stream()
		.map(item -> item.toJsonString()).collect(Collectors.joining(",", "[", "]")));
		
		sb.append("}");

		return sb.toString();
	}
	
	

	/**
	 * Builds a JSON string array by wrapping each value in quotes; for ["a","b"] the output is
	 * ["a","b"], and a null list gives [].
	 */
	private String toArrayString(List<String> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		if (list != null) {
			int index = 0;
			for (String mac : list) {
				// The post-increment skips the comma before the first element only.
				if (index++ > 0)
					sb.append(",");
				sb.append("\"" + mac + "\"");
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
