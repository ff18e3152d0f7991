/*
 * Splits a path or URL into its last name and its extension by plain string search, without
 * touching the file system.
 */
package com.ralvavia.ephsp.common;

public class FileUtils {

	/**
	 * The file name at the end of a path or URL: "a/b/c.png" gives "c.png".
	 */
	public static String getFileName(String pFilePath) {
		if (StringUtils.isEmpty(pFilePath)) {
			return "";
		}
		// With no slash, lastIndexOf gives -1, so the whole string is the name: "c.png" stays
		// "c.png".
		return pFilePath.substring(pFilePath.lastIndexOf('/') + 1);
	}

	/**
	 * The extension of a path or URL, without the dot and any query: "a/c.PNG?x=1" gives "PNG",
	 * "a/c" gives "".
	 */
	public static String getFileFormat(String pFilePath) {
		String name = getFileName(pFilePath);
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
