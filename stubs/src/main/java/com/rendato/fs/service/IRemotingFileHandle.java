/*
 * Stand-in for the remote file service's client interface.
 */
package com.rendato.fs.service;

import java.io.IOException;
import java.io.InputStream;

import com.rendato.fs.comm.FileServiceResponse;

public interface IRemotingFileHandle {

	InputStream remoteFileDownload(FileServiceResponse response) throws IOException;
}
