/*
 * Keeps text responses as files, named by a key plus a fixed suffix, under the app's file root,
 * and serves them before going to the network. getAsyncFile and getAsyncFileUpdate read through
 * getFile. When the file is missing, they fetch synchronously and store the result if the callback
 * accepts it. When it exists and is accepted, they return it at once and hand a background refresh
 * to HttpFileTask. Each successful read resets the file's modified time, so removeCache, which
 * runs when the singleton is built, trims the least recently read files first.
 */
package com.ralvavia.ephsp.common.downloader;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.ralvavia.ephsp.model.AppGlobal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;

public class HttpFileCache {
	private static final String TAG = "HttpFileCache";
	// 单位M,缓存目录大小上限 : 5M
	private static final int CACHE_SIZE = 5;
	// 单位M,控制缓存用的sd空间 : 1M
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 1;

	// 缓存文件后缀
	private static final String WHOLESALE_CONV = ".cachhttp";
	// 缓存数据保存时间三天
	private static final long mTimeDiff = 3 * 24 * 60 * 60 * 1000;
	private static final String CACHDIR = "/data/data/com.ralvavia.ephsp/"
			+ "/cache/httpCache";
	private int MB = 1024 * 1024;
	private static HttpFileCache singleton = null;

	private HttpFileTask httpFileTask;

	public static HttpFileCache getInstance() {
		if (singleton == null) {
			synchronized (HttpFileCache.class) {
				if (singleton == null) {
					singleton = new HttpFileCache();
				}
			}
		}
		return singleton;
	}

	/**
	 * The directory is created before removeCache lists it; a failed mkdirs is only logged.
	 */
	private HttpFileCache() {
		// 清理文件缓存
		String dir = getDirectory();
		File dirfile = new File(dir);
		if (!dirfile.exists()) {
			if (!dirfile.mkdirs()) {
				Log.e(TAG, "缓存目录创建失败");
			}
		}

		// 执行清理缓存
		removeCache(dir);
	}
	
	/*
	 * 返回本地缓存内容，如果不存在，则加载URL
	 */
	public StringBuilder getAsyncFile(String url,String key, CacheCallback callBack) {
		StringBuilder fileStr = getFile(key);
		
		// With no cached file, the fetched content is returned directly and saved only when the
		// callback accepts it.
		if(fileStr == null){
			//如果本地无缓存，则直接返回URL联网请求
			fileStr = HttpHelper.issueHttpGet(url);
			if(callBack.isCorrectFile(fileStr))
			{
				saveStringToSd(fileStr.toString(),key);
			}
		}else if(callBack.isCorrectFile(fileStr)){
			//如果本地包含该TAG文件，则检测联网更新版本
			httpFileTask = HttpFileTask.getInstance();
			httpFileTask.loadFile(url, key, callBack);
		}else{
			//如果本地文本缓存转换对象失败，则只记录警告
			Log.w(TAG, "从本地缓存文件无法转换成有效对象" + url);
		}
		return fileStr;
	}
	
	/**
	 * @param url   联网更新的URL
	 * @param key   本地存储文件对应的KEY
	 * @param callBack   更新文件数据后的UI调用接口
	 */
	public StringBuilder getAsyncFileUpdate(String url,String key, CacheCallbackUpdate callBack) {
		StringBuilder fileStr = getFile(key);
		
		if(fileStr == null){
			//如果本地无缓存，则直接返回URL联网请求
			fileStr = HttpHelper.issueHttpGet(url);
			if(callBack.isCorrectFile(fileStr))
			{
				saveStringToSd(fileStr.toString(),key);
			}
		}else if(callBack.isCorrectFile(fileStr)){
			//如果本地包含该TAG文件，则检测联网更新版本
			httpFileTask = HttpFileTask.getInstance();
			// Unlike getAsyncFile, this refresh compares the download with the cached text and
			// calls ifLoadedUpdate when it differs.
			httpFileTask.loadFileUpdate(url, fileStr, key, callBack);
		}else{
			//如果本地文本缓存转换对象失败，则只记录警告
			Log.w(TAG, "从本地缓存文件无法转换成有效对象" + url);
		}
		return fileStr;
	}
	/*
	 * 返回本地缓存内容，如果不存在，则返回空
	 */
	public StringBuilder getFile(String url) {
		StringBuilder fileStr = null;
		String path = getDirectory() + "/" + convertUrlToFileName(url);
		File file = new File(path);
		if (file.exists()) {
			fileStr = new StringBuilder();
			// readLine drops line terminators, so multi-line content comes back joined into one
			// line.
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String strReadLine = reader.readLine();
				while (strReadLine != null) {
					fileStr.append(strReadLine);
					strReadLine = reader.readLine();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				fileStr = null;
			}
			
			// Deleting after a failed read forces a refetch next time, and touching the file on
			// success marks it as recently used for removeCache's oldest-first trim.
			if(fileStr==null){
				//如果本地有内容，读取错
				file.delete();
			}
			else
			{
				//读取成功
				updateFileTime(path);				
			}
			
		}
		return fileStr;
	}
	public String CheckFreeSpace() {
		
		if (FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
			return "您的sd卡空间不足" + FREE_SD_SPACE_NEEDED_TO_CACHE
					+ "M的空间，无法使用缓存节约流量，加快浏览速度！建议腾出" + FREE_SD_SPACE_NEEDED_TO_CACHE
					+ "M的空间";
		}
		return "OK";
	}
	/**
	 * 往SD卡保存数据
	 * 
	 * @param obj
	 *            需要保存的对象
	 * @param key
	 *            保存文件的关键字
	 */
	public void saveStringToSd(String obj, String key) {
		if (obj == null) {
			return;
		}
		
		String filename;
		String dir;
		File file;

		// SD空间不足，则返回
		if (FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
			Log.e(TAG, "SD空间不足");
			// Any value below 1 MB is also below 3, so whenever free space is under 1 MB the write
			// is skipped.
			if (freeSpaceOnSd() < 3) {
				return;
			}
		}

		// This uses the same key-to-name rule as getFile and checkFile, so a saved entry is found
		// again by the same key.
		filename = convertUrlToFileName(key);
		dir = getDirectory();
		file = new File(dir + "/" + filename);
		try {
			file.createNewFile();
			OutputStream outStream = new FileOutputStream(file);
			PrintStream ps = new PrintStream(outStream);
			ps.print(obj);

			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			Log.w("ImageFileCache", "FileNotFoundException");
		} catch (IOException e) {
			Log.w("ImageFileCache", "IOException");
		}
	}
	
	/**
	 * 修改文件的最后修改时间 解决被当做缓存清理的问题
	 * 
	 * @param path
	 */
	public void updateFileTime(String path) {
		File file = new File(path);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}

	/**
	 * 计算存储目录下的文件大小， 当文件总大小大于规定的CACHE_SIZE或者sdcard剩余空间小于
	 * FREE_SD_SPACE_NEEDED_TO_CACHE的规定 那么删除40%最近没有被使用的文件
	 * @param dirPath 
	 * true 清理文件存在缓存 ,false 文件安装空间不足
	 */
	public boolean removeCache(String dirPath) {
		// Returns true when the directory cannot be listed and false when external storage is not
		// mounted. Otherwise it returns false only if free space is at most 5 MB after trimming.
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		if (files == null) {
			return true;
		}
		// 判断SD是否准备好，并且有读写权限
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return false;
		}

		int dirSize = 0;
		for (int i = 0; i < files.length; i++) {
			// Only files carrying the suffix count toward the 5 MB limit of 5,242,880 bytes.
			if (files[i].getName().contains(WHOLESALE_CONV)) {
				dirSize += files[i].length();
			}
		}

		// 缓存超出上限或SD空间不足时,按修改时间移除最旧的40%文件
		if (dirSize > MB * CACHE_SIZE || FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
			// The 40% is taken of all listed files, with or without the suffix, and truncated. For
			// example, 12 files give (int) 4.8 = 4 oldest entries checked, and only the suffixed
			// ones among them are deleted.
			int removeFactor = (int) (0.4 * files.length);
			Arrays.sort(files, new FileLastModifSort());
			for (int i = 0; i < removeFactor; i++) {
				if (files[i].getName().contains(WHOLESALE_CONV)) {
					files[i].delete();
				}
			}
		}

		if (freeSpaceOnSd() <= CACHE_SIZE) {
			return false;
		}

		return true;
	}

	/**
	 * 移除过期的缓存文件
	 * 
	 * @param dirPath
	 * @param filename
	 */
	public void removeExpiredCache(String dirPath, String filename) {
		// Deletes the file when its last write or read-touch is more than three days old.
		File file = new File(dirPath, filename);
		// 缓存文件最后编辑时间和当前时间差不能超过设定值
		if ((System.currentTimeMillis() - file.lastModified()) > mTimeDiff) {
			Log.i("ImageFileCache", "Clear some expiredcache files ");
			file.delete();
		}
	}

	/******************************** 工具方法 *******************************************/

	/**
	 * 文件最后修改时间比较
	 * 
	 */
	private class FileLastModifSort implements Comparator<File> {
		/**
		 * Sorts by modified time in ascending order, so the oldest files come first after sorting.
		 */
		public int compare(File arg0, File arg1) {
			if (arg0.lastModified() > arg1.lastModified()) {
				return 1;
			} else if (arg0.lastModified() == arg1.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * 计算sdcard上的剩余空间
	 * 
	 * @return
	 */
	private int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// Doubles keep the product of available blocks and block size from overflowing an int, and
		// the result is truncated to whole megabytes.
		double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat
				.getBlockSize()) / MB;
		return (int) sdFreeMB;
	}

	/************* CacheCallback ***************************/


	public interface HttpCallback {
		public Object ifLoaded(String key);
	}

	public interface CacheCallback {
		public boolean isCorrectFile(StringBuilder cnt);
	}

	/**
	 * Adds ifLoadedUpdate, which HttpFileTask calls after saving refreshed content that differs
	 * from the cached copy.
	 */
	public interface CacheCallbackUpdate extends CacheCallback {
		public boolean isCorrectFile(StringBuilder cnt);
		public Object ifLoadedUpdate(String key);
	}

	/********************** 自动更新用方法 *********************************/
	
	public void addHttpTask(String url) {
	}


	/**
	 * 检测文件是否存在
	 * 
	 * @param homeCatlog
	 * @return
	 */
	public boolean checkFile(String homeCatlog) {
		String dir = getDirectory();
		// Builds the name the same way as convertUrlToFileName, so it reports whether getFile
		// would find this key.
		File dirfile = new File(dir + "/" + homeCatlog + WHOLESALE_CONV);
		return dirfile.exists();
	}

	// 将一个URL转换成一个唯一的标示
	private String convertUrlToFileName(String url) {
		return url + WHOLESALE_CONV;
	}

	/**
	 * 获取文件缓存目录
	 * 
	 * @return DirectoryString
	 */
	public String getDirectory() {
		// The /mnt check looks only at the first four characters, but replace removes every
		// occurrence. For example, the root /mnt/sdcard yields /sdcard//data/...
		String dir = getSDPath() + "/" + CACHDIR;
		if(dir.substring(0, 4).equals("/mnt"))
			dir = dir.replace("/mnt", "");
		return dir;
	}
	
	/**
	 * 获取SD路径
	 * 
	 * @return
	 */
	public String getSDPath() {
		File sdDir = null;
		// When AppGlobal.App_FileDir is unset this returns an empty string, and getDirectory then
		// starts from the filesystem root.
		if (AppGlobal.App_FileDir != null)// 获取根目录
		{
			sdDir = AppGlobal.App_FileDir;
		}
		if (sdDir != null)
			return sdDir.toString();
		else
			return "";
	}
}
