/*
 * Stand-in for the app's servers, which can't be had here. One HTTP server on port 80 of this
 * machine answers the four names that stubs/hosts points here:
 * - auth.example, sign-in: a plain stand-in answering from stubs/server/accounts.json;
 * - app.example, the app server: the web client's version, the answer's file list and files,
 *   and the answer's upload;
 * - server.example, the upload of the answer's files;
 * - updates.example, the web client as a zip of the folder it serves.
 * What it receives it keeps under target/stub-server. Settings (Java system properties):
 * stub.client, the web client folder (stubs/server/client), and stub.app_version, the newest
 * app version (1).
 */
package com.ralvavia.ephsp.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every request, whatever its host, goes through handle, which picks a branch by the Host header
 * and path; RUNNING (not DATA) is the key in the JVM-wide system properties that holds the one
 * running server.
 */
public class StubServer {
	/** The running server is kept here, where every class loader of the JVM finds it. */
	private static final String RUNNING = "ephsp.stubserver";
	public static final File DATA = new File("target/stub-server");
	private static final String APP = "/ephss1.2/index.php/";
	private static final String FILES = "/ephss1.2/assets/uploads/acontents/";

	/**
	 * Calling start again while a server is registered returns at once, so port 80 is never bound
	 * twice in one JVM.
	 */
	public static synchronized void start() throws IOException {
		if (System.getProperties().get(RUNNING) != null) {
			return;
		}
		// A backlog of 0 lets the system pick its default queue length.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", StubServer::handle);
		// Without an executor, HttpServer would run every handler on its one dispatcher thread;
		// the cached pool gives concurrent requests their own threads.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.getProperties().put(RUNNING, server);
	}

	public static synchronized void stop() {
		// Removing the property first lets a later start create a new server; stop(0) does not
		// wait for open exchanges.
		Object server = System.getProperties().remove(RUNNING);
		if (server != null) {
			((HttpServer) server).stop(0);
		}
	}

	/** Where the files that the app uploaded for an answer are kept. */
	public static File uploads(int pAContentID) {
		// For example, id 7 gives target/stub-server/uploads/7.
		return new File(DATA, "uploads/" + pAContentID);
	}

	/** What the app uploaded as the answer, or null. */
	public static JSONObject acontent(int pAContentID) throws Exception {
		File f = new File(DATA, "acontents/" + pAContentID + ".json");
		// A missing file gives null, while a file that is not valid JSON throws.
		return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
	}

	private static File client() {
		return new File(System.getProperty("stub.client", "stubs/server/client"));
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			// The port is dropped, so "app.example:80" matches "app.example"; a request with no
			// Host header throws here and gets the 500 answer below.
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
			String path = ex.getRequestURI().getPath();
			// The body is read once, before the branch is chosen, so every branch can use it; for
			// a GET it is empty.
			byte[] body = readAll(ex.getRequestBody());
			if (host.equals("auth.example") && path.endsWith("/inter/esmart_login")) {
				Map<String, String> p = form(body);
				// Sign-in by account and password; the branch below checks user_id and token with
				// the same lookup.
				json(ex, signIn("account", p.get("account"), "password", p.get("password")));
			} else if (host.equals("auth.example") && path.endsWith("/ephsp/ephsp_get_userinfo")) {
				Map<String, String> p = form(body);
				json(ex, signIn("user_id", p.get("user_id"), "token", p.get("token")));
			} else if (host.equals("app.example") && path.equals(APP + "Apis/get_ephspclientupdateinfo")) {
				String text = new String(Files.readAllBytes(new File(client(), "ephspclient.txt").toPath()), StandardCharsets.UTF_8);
				// Only the text before the first '|' is the version, e.g. "12 | notes" gives 12; a
				// file without '|' or a non-number there throws and gets a 500.
				String version = text.substring(0, text.indexOf('|')).trim();
				json(ex, result(0).put("version", Integer.parseInt(version))
						.put("app_version", Integer.parseInt(System.getProperty("stub.app_version", "1")))
						.put("downloadurl", "client.zip?v=" + version));
			} else if (host.equals("app.example") && path.equals(APP + "AContents/getAContentFileList")) {
				JSONArray list = new JSONArray();
				// A missing or non-numeric acontent_id throws; a folder that does not exist lists
				// as null, which the loop turns into an empty list.
				String[] names = uploads(Integer.parseInt(form(body).get("acontent_id"))).list();
				for (String name : names == null ? new String[0] : names) {
					list.put(name);
				}
				json(ex, result(0).put("list", list));
			} else if (host.equals("app.example") && path.equals(APP + "Activities/upload_acontent")) {
				Map<String, String> p = form(body);
				// Parsing the id means the file name is the number as an int, so "007" is kept as
				// 7.json.
				File f = new File(DATA, "acontents/" + Integer.parseInt(p.get("acontent_id")) + ".json");
				f.getParentFile().mkdirs();
				// The whole form is kept, and each upload for the same id replaces the one before.
				Files.write(f.toPath(), new JSONObject(p).toString().getBytes(StandardCharsets.UTF_8));
				json(ex, result(0));
			} else if (host.equals("app.example") && path.startsWith(FILES)) {
				// For ".../acontents/7/a.png" the parts are "7" and "a.png"; a path with no file
				// part throws and gets a 500.
				String[] parts = path.substring(FILES.length()).split("/");
				// getName keeps only the last name, so the file is always looked for directly in
				// the id's folder.
				File f = new File(uploads(Integer.parseInt(parts[0])), new File(parts[1]).getName());
				// HttpServer treats a length of 0 as a chunked body, so a missing file is answered
				// with a one-byte body of known length.
				send(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[] {' '});
			} else if (host.equals("server.example") && path.equals("/app/index.php/Activities/upload_zipfile")) {
				// Here the answer's id comes from a request header, not from the form.
				File dir = uploads(Integer.parseInt(ex.getRequestHeaders().getFirst("acontent_id")));
				saveParts(ex.getRequestHeaders().getFirst("Content-Type"), body, dir);
				json(ex, result(0));
			} else if (host.equals("updates.example") && path.equals("/client/client.zip")) {
				send(ex, 200, zip(client()));
			} else {
				send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// Any exception in a branch becomes a 500 whose body is the exception's text.
			send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The account whose two keys match, in the shape the app reads: success_code 1 and its
	 * user_info, or success_code 0.
	 */
	private static JSONObject signIn(String pKey1, String pValue1, String pKey2, String pValue2) throws Exception {
		// The accounts are read on every call, so edits to the file apply without a restart; the
		// path is relative to the working folder.
		JSONArray accounts = new JSONArray(new String(Files.readAllBytes(new File("stubs/server/accounts.json").toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			JSONObject info = a.getJSONObject("user_info");
			// Each key is looked up at the top level of the account first and in its user_info
			// otherwise; a null value never matches.
			if (pValue1 != null && pValue1.equals(a.optString(pKey1, info.optString(pKey1)))
					&& pValue2 != null && pValue2.equals(a.optString(pKey2, info.optString(pKey2)))) {
				// The matching user_info is sent as the only element of an array.
				return new JSONObject().put("success_code", 1).put("user_info", new JSONArray().put(info));
			}
		}
		return new JSONObject().put("success_code", 0);
	}

	private static JSONObject result(int pCode) throws Exception {
		return new JSONObject().put("result_code", pCode).put("result_message", "");
	}

	private static Map<String, String> form(byte[] pBody) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		// ISO-8859-1 maps each byte to one char, so no byte is lost before decoding. Pairs with no
		// '=' or an empty name are dropped, and a repeated name keeps its last value.
		for (String pair : new String(pBody, StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		}
		return map;
	}

	/**
	 * Keeps each file part of a multipart/form-data body under its file name.
	 */
	private static void saveParts(String pContentType, byte[] pBody, File pDir) throws IOException {
		// "multipart/form-data; boundary=abc" gives the marker "--abc"; a missing Content-Type
		// throws.
		byte[] boundary = ("--" + pContentType.replaceFirst(".*boundary=", "").replaceFirst(";.*", "").replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		pDir.mkdirs();
		int start = indexOf(pBody, boundary, 0);
		while (start >= 0) {
			// The 2 skips the CRLF after the marker.
			int headersStart = start + boundary.length + 2;
			int next = indexOf(pBody, boundary, headersStart);
			// The closing "--abc--" is found as a marker with none after it, which ends the loop.
			if (next < 0) {
				break;
			}
			// The part's headers end at the first blank line; its data starts just after.
			int dataStart = indexOf(pBody, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart) + 4;
			String headers = new String(pBody, headersStart, dataStart - headersStart, StandardCharsets.UTF_8);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (m.find()) {
				OutputStream out = new FileOutputStream(new File(pDir, new File(m.group(1)).getName()));
				// The 2 drops the CRLF before the next marker: data at 100 and the marker at 110
				// keep 8 bytes. Parts without a filename, such as plain fields, are not saved.
				out.write(pBody, dataStart, next - 2 - dataStart);
				out.close();
			}
			start = next;
		}
	}

	/**
	 * The search compares byte by byte from pFrom and gives -1 when the pattern does not occur or
	 * does not fit.
	 */
	private static int indexOf(byte[] pData, byte[] pPattern, int pFrom) {
		outer:
		for (int i = pFrom; i <= pData.length - pPattern.length; i++) {
			for (int j = 0; j < pPattern.length; j++) {
				if (pData[i + j] != pPattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] zip(File pDir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Entry names are relative to pDir, e.g. "js/app.js"; only files get entries, and a
		// missing folder gives an empty zip.
		addToZip(zip, pDir, "");
		zip.close();
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream pZip, File pDir, String pPrefix) throws IOException {
		File[] files = pDir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				addToZip(pZip, f, pPrefix + f.getName() + "/");
			} else {
				pZip.putNextEntry(new ZipEntry(pPrefix + f.getName()));
				pZip.write(Files.readAllBytes(f.toPath()));
				pZip.closeEntry();
			}
		}
	}

	private static byte[] readAll(InputStream pIn) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// The loop ends at the end of the stream, when read returns -1.
		while ((n = pIn.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void json(HttpExchange pEx, JSONObject pAnswer) throws IOException {
		// The header has to be set before send, because sendResponseHeaders fixes the headers.
		pEx.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(pEx, 200, pAnswer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange pEx, int pStatus, byte[] pBody) throws IOException {
		// The length is given up front, and closing the body stream ends the exchange.
		pEx.sendResponseHeaders(pStatus, pBody.length);
		OutputStream out = pEx.getResponseBody();
		out.write(pBody);
		out.close();
	}
}
