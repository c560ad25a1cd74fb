package com.rendato.license;

/**
 * 授权模块信息，编码与名称取自 Constants.ModuleEnum
 */
public class Module {
	/**
	 * 模块编码
	 */
	private String code;
	/**
	 * 模块名称
	 */
	private String name;

	public Module() {
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String toJsonString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");

		sb.append("\"code\":");
		sb.append("\"").append(getCode()).append("\"");
		sb.append(",");

		sb.append("\"name\":");
		sb.append("\"").append(getName()).append("\"");
		sb.append("}");

		return sb.toString();
	}
}
