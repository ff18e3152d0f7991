/*
 * Static helpers for display units, Base64 text exchanged with the page, files and the app's
 * folders. Client and answer folders sit under AppGlobal.SD_AContentPath and the file cache under
 * AppGlobal.App_FileDir, so both must be set before these paths are built. unZipUpdataDownLoadFile
 * unpacks the downloaded client over the existing one, and the answer-folder helpers give the
 * paths that AppContext lists, sizes and deletes.
 */
package com.ralvavia.ephsp.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.ralvavia.ephsp.model.AppGlobal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MyUtils {
	/** The web client's folder under AppGlobal.SD_AContentPath. */
	public static final String ClientDir = "ephspclient/";

	public static int Px2Dip(Context pContext, int pPx) {
		float density = pContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest whole number: 300 px at density 2.0 gives 150.5, which
		// the cast cuts to 150, and 301 px gives 151.
		return (int) (pPx / density + 0.5f);
	}

	/**
	 * Decodes text that was Base64-encoded twice, as the page sends it; text that isn't gives the
	 * decoder's error, which no caller reads as JSON.
	 */
	public static String getTwoBase64(String pValue) {
		try {
			byte[] once = Base64.decode(pValue, Base64.DEFAULT);
			return new String(Base64.decode(once, Base64.DEFAULT), java.nio.charset.StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return e.toString();
		}
	}

	/**
	 * Encodes text with Base64 twice, as the page expects it.
	 */
	public static String createTwoBase64(String pValue) {
		// NO_WRAP keeps both passes on one line with no line breaks inside, and getTwoBase64 reads
		// it back with DEFAULT.
		byte[] once = Base64.encode(pValue.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
		return Base64.encodeToString(once, Base64.NO_WRAP);
	}

	public static String readFile(Context pContext, String pFilePath) throws IOException {
		InputStream in = new FileInputStream(pFilePath);
		try {
			return StringUtils.InputStreamToString(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Unzips the downloaded client, ephspclient/default.zip, into ephspclient/ and removes the zip.
	 */
	public static void unZipUpdataDownLoadFile() throws IOException {
		File dir = new File(AppGlobal.SD_AContentPath + ClientDir);
		File zip = new File(dir, "default.zip");
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			byte[] buffer = new byte[8192];
			// Entry names are taken as paths under the client folder, so later entries overwrite
			// the files of an earlier client.
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are made for each file, because a zip need not list a folder
				// entry before its files.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int n;
					// read returns -1 at the end of each entry, which ends this copy and moves on
					// to the next entry.
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
		// Reached only when every entry was written; a failure throws first and leaves the zip in
		// place.
		zip.delete();
	}

	/**
	 * The folder of one answer's files: acontents/activity/user/answer under the client folder.
	 * The user type does not change the folder.
	 */
	public static String getAContentFileDir(int pActivityID, String pUserID, int pUserType, int pAContentID) {
		// For activity 5, user u1 and answer 12, this is SD_AContentPath + SD_AContent +
		// "/5/u1/12".
		return getUserAContentDir(pActivityID, pUserID) + "/" + pAContentID;
	}

	/** The folder that holds all of one user's answers to an activity. */
	public static String getUserAContentDir(int pActivityID, String pUserID) {
		return AppGlobal.SD_AContentPath + AppGlobal.SD_AContent + "/" + pActivityID + "/" + pUserID;
	}

	public static void checkAContentFileDir(int pActivityID, String pUserID, int pUserType, int pAContentID) {
		new File(getAContentFileDir(pActivityID, pUserID, pUserType, pAContentID)).mkdirs();
	}

	public static boolean checkIFImageFile(String pFilePath) {
		String ext = FileUtils.getFileFormat(pFilePath).toLowerCase();
		// The check uses the lowercased extension, so "A.JPG" counts.
		return ext.equals("png") || ext.equals("jpeg") || ext.equals("jpg");
	}

	public static boolean checkIFVedioFile(String pFilePath) {
		String ext = FileUtils.getFileFormat(pFilePath).toLowerCase();
		return ext.equals("mp4") || ext.equals("3gp");
	}

	public static Bitmap getLoacalBitmap(String pFilePath) {
		return BitmapFactory.decodeFile(pFilePath);
	}

	/**
	 * Makes the cache folder under AppGlobal.App_FileDir.
	 */
	public static void checkMyDir() {
		if (AppGlobal.App_FileDir != null) {
			new File(AppGlobal.App_FileDir, "cache").mkdirs();
		}
	}

	/**
	 * Where the file cache keeps a file of type pDType: cache/pDType/name under
	 * AppGlobal.App_FileDir. With pIsUrl the name is made from the whole URL, keeping its
	 * extension; otherwise pFile is the name itself.
	 */
	public static String getLocalFilePath(int pDType, String pFile, boolean pIsUrl) {
		String name = pIsUrl ? pFile.replaceFirst("^[a-zA-Z]+://", "").replaceAll("[^A-Za-z0-9._-]", "_") : pFile;
		File dir = new File(AppGlobal.App_FileDir, "cache/" + pDType);
		// The folder is made here, so callers can write to the returned path right away.
		dir.mkdirs();
		return new File(dir, name).getPath();
	}
}
