/*
 * Stand-in for the host system's file records service, kept in memory.
 */
package com.rendato.rcm.modules.sys.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.rendato.rcm.modules.sys.entity.SysFile;

public class SysFileService {
	private final Map<String, SysFile> files = new ConcurrentHashMap<>();

	/**
	 * Records a stored file under its id, as the host's file management does after an upload.
	 */
	public void save(SysFile sysFile) {
		files.put(sysFile.getId(), sysFile);
	}

	public SysFile get(String id) {
		return files.get(id);
	}
}
