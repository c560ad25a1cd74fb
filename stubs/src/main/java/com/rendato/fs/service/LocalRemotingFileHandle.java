/*
 * Stand-in for the remote file service: serves the file at the detail's path from this machine's
 * disk.
 */
package com.rendato.fs.service;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.rendato.fs.comm.FileServiceResponse;

public class LocalRemotingFileHandle implements IRemotingFileHandle {

	@Override
	public InputStream remoteFileDownload(FileServiceResponse response) throws IOException {
		return new FileInputStream(response.getDetail().getPath());
	}
}
