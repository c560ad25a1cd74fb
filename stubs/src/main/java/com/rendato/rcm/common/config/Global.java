/*
 * Stand-in for the host system's configuration: each setting is the Java system property of that
 * name (-Dname=value).
 */
package com.rendato.rcm.common.config;

public class Global {

	public static String getDataBaseConfig(String key) {
		return System.getProperty(key);
	}
}
