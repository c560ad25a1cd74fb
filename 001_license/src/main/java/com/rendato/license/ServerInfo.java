/*
 * Holds the identifiers a server is bound to, filled by ComputerInfoUtils on the host and carried
 * inside a license. Its JSON form, built from the getters, is the registration file the host
 * writes and what tests compare after a round trip.
 */
package com.rendato.license;

import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 服务器硬件信息：MAC地址、CPU序列号、主板序列号、机器ID
 */
public class ServerInfo {
	/**
	 * MAC地址
	 */
	private List<String> macAddress;
	/**
	 * CPU序列号
	 */
	private String cpuSerial;
	/**
	 * 主板序列号
	 */
	private String mainBoardSerial;
	/**
	 * 机器ID
	 */
	private String machineId;

	/**
	 * Jackson needs this no-argument constructor to read the registration JSON back into an
	 * instance.
	 */
	public ServerInfo() {
	}

	public List<String> getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(List<String> macAddress) {
		this.macAddress = macAddress;
	}

	public String getCpuSerial() {
		return cpuSerial;
	}

	public void setCpuSerial(String cpuSerial) {
		this.cpuSerial = cpuSerial;
	}

	public String getMainBoardSerial() {
		return mainBoardSerial;
	}

	public void setMainBoardSerial(String mainBoardSerial) {
		this.mainBoardSerial = mainBoardSerial;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	/**
	 * Written by Jackson, so every value (null, quotes) reads back as it was through
	 * LicenseDecryptor and the generator's registration file.
	 */
	public String toJsonString() {
		try {
			// Only properties with public getters are written, so a field added without one is
			// lost from the registration JSON.
			return new ObjectMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			throw new LicenseException("服务器信息转换出错：" + e);
		}
	}
}
