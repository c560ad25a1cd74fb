/*
 * Stand-in for the host system's access to its global configuration.
 */
package com.rendato.rcm.modules.config.utils;

import com.rendato.rcm.modules.config.entity.GlobalConfig;

public class GlobalConfigUtils {

	public static GlobalConfig getGlobalConfig() {
		return new GlobalConfig();
	}
}
