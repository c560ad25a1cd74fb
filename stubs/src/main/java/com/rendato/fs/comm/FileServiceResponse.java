/*
 * Stand-in for the remote file service's request and answer.
 */
package com.rendato.fs.comm;

public class FileServiceResponse {
	private FileServiceDetail detail;
	private String code;
	private String msg;

	public FileServiceDetail getDetail() {
		return detail;
	}

	public void setDetail(FileServiceDetail detail) {
		this.detail = detail;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
