/*
 * Stand-in for the remote file service's description of a file.
 */
package com.rendato.fs.comm;

public class FileServiceDetail {
	private String id;
	private String path;
	private String createById;
	private String updateById;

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

	public String getCreateById() {
		return createById;
	}

	public void setCreateById(String createById) {
		this.createById = createById;
	}

	public String getUpdateById() {
		return updateById;
	}

	public void setUpdateById(String updateById) {
		this.updateById = updateById;
	}
}
