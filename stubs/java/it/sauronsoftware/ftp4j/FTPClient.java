/*
 * Small replacement for the ftp4j library's FTPClient (not served by any registry): only the
 * members that MyFTP4jUtils calls, handing the FTP work on to Apache commons-net.
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient {
	private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();

	public void connect(String host) throws IOException {
		connect(host, 21);
	}

	public void connect(String host, int port) throws IOException {
		client.connect(host, port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			client.disconnect();
			throw new IOException("FTP server refused the connection: " + client.getReplyString());
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void disconnect(boolean sendQuitCommand) throws IOException {
		if (sendQuitCommand) {
			client.logout();
		}
		client.disconnect();
	}

	public void login(String username, String password) throws IOException {
		if (!client.login(username, password)) {
			throw new IOException("FTP login refused: " + client.getReplyString());
		}
		client.setFileType(FTP.BINARY_FILE_TYPE);
		client.enterLocalPassiveMode();
	}

	public void changeDirectory(String path) throws IOException {
		if (!client.changeWorkingDirectory(path)) {
			throw new IOException("No FTP folder " + path + ": " + client.getReplyString());
		}
	}

	/**
	 * Sends the file into the current folder under its own name.
	 */
	public void upload(File file, FTPDataTransferListener listener) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = client.storeFileStream(file.getName());
			if (out == null) {
				throw new IOException("FTP upload refused: " + client.getReplyString());
			}
			copy(in, out, listener);
			if (!client.completePendingCommand()) {
				throw new IOException("FTP upload failed: " + client.getReplyString());
			}
		} catch (IOException e) {
			listener.failed();
			throw e;
		} finally {
			in.close();
		}
		listener.completed();
	}

	public long fileSize(String path) throws IOException {
		String size = client.getSize(path);
		if (size == null) {
			throw new IOException("No FTP file " + path + ": " + client.getReplyString());
		}
		return Long.parseLong(size.trim());
	}

	/**
	 * Fetches the file of the current folder into the local file.
	 */
	public void download(String remoteFileName, File localFile, FTPDataTransferListener listener) throws IOException {
		InputStream in = client.retrieveFileStream(remoteFileName);
		if (in == null) {
			listener.failed();
			throw new IOException("FTP download refused: " + client.getReplyString());
		}
		try {
			copy(in, new FileOutputStream(localFile), listener);
			if (!client.completePendingCommand()) {
				throw new IOException("FTP download failed: " + client.getReplyString());
			}
		} catch (IOException e) {
			listener.failed();
			throw e;
		} finally {
			in.close();
		}
		listener.completed();
	}

	private static void copy(InputStream in, OutputStream out, FTPDataTransferListener listener) throws IOException {
		listener.started();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				listener.transferred(n);
			}
		} finally {
			out.close();
		}
	}
}
