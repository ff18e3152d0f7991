/*
 * Text tests that treat blanks as empty, and a reader that collects a whole stream before decoding
 * it.
 */
package com.ralvavia.ephsp.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

	/**
	 * True for null, "" and text of blanks only.
	 */
	public static boolean isEmpty(String pValue) {
		return pValue == null || pValue.trim().length() == 0;
	}

	/**
	 * As isEmpty, and also true for the text "null".
	 */
	public static boolean isEmptyWithNull(String pValue) {
		return isEmpty(pValue) || pValue.trim().equalsIgnoreCase("null");
	}

	public static String InputStreamToString(InputStream pInputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = pInputStream.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// Decoding once at the end keeps a multi-byte UTF-8 character whole, even when it is split
		// across two 4096-byte reads. The stream is read to its end but not closed, so the caller
		// closes it, as MyUtils.readFile does.
		return out.toString("UTF-8");
	}
}
