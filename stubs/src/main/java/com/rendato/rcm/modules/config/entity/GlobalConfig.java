/*
 * Stand-in for the host system's global configuration, read through Global so both always agree.
 */
package com.rendato.rcm.modules.config.entity;

import com.rendato.rcm.common.config.Global;

public class GlobalConfig {

	/**
	 * True when enableFileRemoteService is 1.
	 */
	public Boolean getEnableFileRemoteService() {
		return "1".equals(Global.getDataBaseConfig("enableFileRemoteService"));
	}

	public String getFileUploadPath() {
		return Global.getDataBaseConfig("fileUploadPath");
	}
}
