/*
 * Stand-in for the host system's record of a stored file.
 */
package com.rendato.rcm.modules.sys.entity;

public class SysFile {
	private String id;
	/**
	 * Where the file is stored.
	 */
	private String path;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
