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

	/**
	 * A refused login throws a plain IOException here, where ftp4j throws its FTPException with
	 * the server's reply code.
	 */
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
		transfer(in, client.storeFileStream(file.getName()), listener, "upload");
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
		transfer(in, in == null ? null : new FileOutputStream(localFile), listener, "download");
	}

	/**
	 * The listener is used without a null check, so a null listener fails with a
	 * NullPointerException, while ftp4j accepts a null listener.
	 */
	private void transfer(InputStream in, OutputStream out, FTPDataTransferListener listener, String what) throws IOException {
		try {
			if (in == null || out == null) {
				throw new IOException("FTP " + what + " refused: " + client.getReplyString());
			}
			copy(in, out, listener);
			if (!client.completePendingCommand()) {
				throw new IOException("FTP " + what + " failed: " + client.getReplyString());
			}
		} catch (IOException e) {
			listener.failed();
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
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
