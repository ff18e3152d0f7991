/*
 * Runs both FTP helpers, MyFTPUtils and MyFTP4jUtils, against an embedded Apache FtpServer on
 * localhost. setUp starts the server with one user whose home holds an answer folder. transfer and
 * transfer4j configure a helper, run it as an AsyncTask, wait for it to finish and record in
 * events which listener callback fired. Each test uploads the files, checks the server copies and
 * downloads them back. It then drives the failure paths: a missing file, a wrong password and a
 * stopped server.
 */
package com.ralvavia.ephsp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralvavia.ephsp.Device;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** FTP transfer of answer files against a real FTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {
	private FtpServer server;
	private int port;
	private File home;
	private Activity screen;
	private final ArrayList<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		Device.ready();
		screen = Robolectric.buildActivity(Activity.class).setup().get();
		home = Files.createTempDirectory("ftp").toFile();
		new File(home, "answer").mkdirs();
		// Binding port 0 gets a free port from the system; the socket is closed before the FTP
		// server takes that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// Users are kept in a fresh temporary properties file with clear-text passwords, so the
		// only account is the one saved below.
		users.setFile(File.createTempFile("users", ".properties"));
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager manager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("teacher");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// WritePermission lets the user store files, which the uploads need.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		manager.save(user);
		factory.setUserManager(manager);
		server = factory.createServer();
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ArrayList<File> answerFiles() throws Exception {
		File dir = Files.createTempDirectory("answer").toFile();
		File a = new File(dir, "a_1.mp3");
		File b = new File(dir, "i_1.png");
		Files.write(a.toPath(), new byte[5000]);
		Files.write(b.toPath(), "picture".getBytes(StandardCharsets.UTF_8));
		return new ArrayList<File>(Arrays.asList(a, b));
	}

	/** The event, marked when it comes off the main thread, where a screen can't take it. */
	private static String onMain(String event) {
		// The failure callbacks pass their event through here, so an exact match with "connect" or
		// "login" in the tests also proves that the callback ran on the main thread.
		return android.os.Looper.myLooper() == android.os.Looper.getMainLooper() ? event : event + " off the main thread";
	}

	private void transfer(int passType, String password, int serverPort, ArrayList<File> files) throws Exception {
		// events is cleared on each run, so the assertions after a transfer see only that run's
		// callbacks.
		events.clear();
		MyFTPUtils ftp = new MyFTPUtils(screen);
		ftp.setFtpIP("localhost");
		ftp.setFtpPort(serverPort);
		ftp.setFtpAccount("teacher");
		ftp.setFtpPassword(password);
		ftp.setFtpDir("answer");
		// In these tests passType 2 sends the files to the server and 1 fetches them back into the
		// same local paths.
		ftp.setPassType(passType);
		ftp.setMyActivityAnswerFiles(files);
		ftp.setThisListener(new MyFTPUtils.ThisListener() {
			public void connectServerFailed(MyFTPUtils f) {
				events.add(onMain("connect"));
			}

			public void loginServerFailed(MyFTPUtils f) {
				events.add(onMain("login"));
			}

			public void transferComplete(MyFTPUtils f) {
				events.add("done");
			}

			public void transferFailed(MyFTPUtils f) {
				events.add("failed");
			}
		});
		ftp.execute();
		// waitFor idles the main looper while it polls, which lets the task's finishing work and
		// the listener call run there.
		Device.waitFor(() -> ftp.getStatus() == android.os.AsyncTask.Status.FINISHED);
	}

	private void transfer4j(int passType, String password, int serverPort, ArrayList<File> files) throws Exception {
		events.clear();
		MyFTP4jUtils ftp = new MyFTP4jUtils(screen);
		ftp.setFtpIP("localhost");
		ftp.setFtpPort(serverPort);
		ftp.setFtpAccount("teacher");
		ftp.setFtpPassword(password);
		// No directory is set here, yet the round trip below still looks for the files under
		// answer in the user's home.
		ftp.setPassType(passType);
		ftp.setMyActivityAnswerFiles(files);
		ftp.setThisListener(new MyFTP4jUtils.ThisListener() {
			public void connectServerFailed(MyFTP4jUtils f) {
				events.add(onMain("connect"));
			}

			public void loginServerFailed(MyFTP4jUtils f) {
				events.add(onMain("login"));
			}

			public void transferComplete(MyFTP4jUtils f) {
				events.add("done");
			}

			public void transferFailed(MyFTP4jUtils f) {
				events.add("failed");
			}
		});
		ftp.execute();
		Device.waitFor(() -> ftp.getStatus() == android.os.AsyncTask.Status.FINISHED);
	}

	private void assertRoundTrip(ArrayList<File> files) throws Exception {
		for (File f : files) {
			// Each server copy must match its local file's length; the local file is then deleted,
			// so a later download has to recreate it.
			assertEquals(f.length(), new File(home, "answer/" + f.getName()).length());
			f.delete();
		}
	}

	@Test
	public void uploadsAndDownloadsWithCommonsNet() throws Exception {
		ArrayList<File> files = answerFiles();
		transfer(2, "secret", port, files);
		assertRoundTrip(files);
		transfer(1, "secret", port, files);
		// After the download, the picture's text and the 5000-byte recording are back from the
		// server.
		assertEquals("picture", new String(Files.readAllBytes(files.get(1).toPath()), StandardCharsets.UTF_8));
		assertEquals(5000, files.get(0).length());
		transfer(2, "secret", port, files);
		assertRoundTrip(files);

		// Only the last upload run counts here, because events is cleared on each transfer.
		assertEquals(Arrays.asList("done"), events);
		// A file that doesn't exist locally makes the upload report failed instead of done.
		files.add(new File(files.get(0).getParentFile(), "missing.png"));
		transfer(2, "secret", port, files);
		assertEquals(Arrays.asList("failed"), events);

		transfer(1, "wrong", port, files);
		assertEquals(Arrays.asList("login"), events);
		// With the server stopped the helper can't connect, which gives connect; tearDown then
		// stops the server a second time.
		server.stop();
		transfer(1, "secret", port, files);
		assertEquals(Arrays.asList("connect"), events);
	}

	@Test
	public void uploadsAndDownloadsWithFtp4j() throws Exception {
		ArrayList<File> files = answerFiles();
		transfer4j(2, "secret", port, files);
		assertRoundTrip(files);
		transfer4j(1, "secret", port, files);
		assertEquals("picture", new String(Files.readAllBytes(files.get(1).toPath()), StandardCharsets.UTF_8));
		assertTrue(files.get(0).length() == 5000);
		files.add(new File(files.get(0).getParentFile(), "missing.png"));
		// In this variant the missing file is tried on a download, which also answers failed.
		transfer4j(1, "secret", port, files);
		assertEquals(Arrays.asList("failed"), events);

		transfer4j(1, "wrong", port, files);
		assertEquals(Arrays.asList("login"), events);
		server.stop();
		transfer4j(1, "secret", port, files);
		assertEquals(Arrays.asList("connect"), events);
	}
}
