/*
 * Stand-in for the ftp4j library's transfer listener (not served by any registry): the members
 * that MyFTP4jUtils calls, for the replacement FTPClient beside it.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
	void started();

	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}
