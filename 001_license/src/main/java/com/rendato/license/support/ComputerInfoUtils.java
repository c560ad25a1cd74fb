package com.rendato.license.support;

import com.rendato.license.ServerInfo;

import java.io.File;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 读取本机硬件信息：MAC地址、CPU序列号、主板序列号、机器ID
 */
public class ComputerInfoUtils {

	/**
	 * MAC addresses of the interfaces that are up, not loopback, not virtual and have a hardware
	 * address, as upper-case hex pairs joined by "-", each once.
	 */
	public static List<String> getMacList() throws SocketException {
		List<String> result = new ArrayList<String>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = ni.getHardwareAddress();
			if (!ni.isUp() || ni.isLoopback() || ni.isVirtual() || mac == null || mac.length == 0) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				if (i > 0) {
					sb.append("-");
				}
				sb.append(String.format("%02X", mac[i]));
			}
			if (!result.contains(sb.toString())) {
				result.add(sb.toString());
			}
		}
		return result;
	}

	/**
	 * This machine's server info. A value that can't be read is an empty string; this never throws.
	 */
	public static ServerInfo getServerInfo() {
		ServerInfo serverInfo = new ServerInfo();
		try {
			serverInfo.setMacAddress(getMacList());
		} catch (Exception e) {
			serverInfo.setMacAddress(new ArrayList<String>());
		}
		if (System.getProperty("os.name", "").toLowerCase().contains("windows")) {
			serverInfo.setCpuSerial(wmic("cpu", "ProcessorId"));
			serverInfo.setMainBoardSerial(wmic("baseboard", "SerialNumber"));
			serverInfo.setMachineId(wmic("csproduct", "UUID"));
		} else {
			serverInfo.setCpuSerial(firstValue(execute("dmidecode", "-t", "processor"), "ID:"));
			serverInfo.setMainBoardSerial(firstValue(execute("dmidecode", "-s", "baseboard-serial-number"), ""));
			try {
				serverInfo.setMachineId(FileUtils.readFileToString(new File("/etc/machine-id"), StandardCharsets.UTF_8).trim());
			} catch (Exception e) {
				serverInfo.setMachineId("");
			}
		}
		return serverInfo;
	}

	/**
	 * wmic prints the property name as a header line, then the value.
	 */
	private static String wmic(String alias, String property) {
		List<String> lines = execute("wmic", alias, "get", property);
		return lines.size() > 1 ? lines.get(1) : "";
	}

	/**
	 * The rest of the first line that starts with prefix, or "".
	 */
	private static String firstValue(List<String> lines, String prefix) {
		for (String line : lines) {
			if (line.startsWith(prefix)) {
				return line.substring(prefix.length()).trim();
			}
		}
		return "";
	}

	/**
	 * The command's non-blank, non-comment output lines, trimmed; none when it can't run or fails.
	 */
	private static List<String> execute(String... command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			List<String> lines;
			try (InputStream output = process.getInputStream()) {
				lines = IOUtils.readLines(output, StandardCharsets.UTF_8);
			}
			if (process.waitFor() != 0) {
				return new ArrayList<String>();
			}
			return lines.stream().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#"))
					.collect(Collectors.toList());
		} catch (Exception e) {
			return new ArrayList<String>();
		}
	}
}
