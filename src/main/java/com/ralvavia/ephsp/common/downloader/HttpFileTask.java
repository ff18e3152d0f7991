/*
 * Downloads text in the background and writes accepted results into HttpFileCache through a
 * three-slot scheduler. loadFile queues an HttpLoader in the static taskPool. execute starts
 * pooled loaders in free curLoaders slots, holding back any whose URL is already running. Each
 * loader frees its slot and calls execute again when it is done. loadFileUpdate skips the queue
 * and uses its own thread, so it can compare the fetched text with the cached copy and notify the
 * caller.
 */
package com.ralvavia.ephsp.common.downloader;

import android.util.Log;

import java.util.ArrayList;

public class HttpFileTask {
	private static final  String TAG = "HttpFileTask";
 
	private static final int maxThreads = 3;

	private static ArrayList<HttpLoader> taskPool = new ArrayList<HttpLoader>();
	private static HttpLoader[] curLoaders = new HttpLoader[maxThreads];
	private static HttpFileCache fileCache;
	
	//设置回调函数监听对象变量
	private ImageCallback callback;

	public static HttpFileTask getInstance() {
		if (singleton == null) {
			singleton = new HttpFileTask();
		}
		return singleton;
	}
	private static HttpFileTask singleton = null;

	/**
	 * 向线程池添加任务
	 * @param task
	 */
	private synchronized static void addTask(HttpLoader task) {
		taskPool.add(task);
	}

	/**
	 * 任务结束并从线程池移除
	 * @param task
	 */
	private synchronized static void taskFinish(HttpLoader task) {
		// Matches by identity, so only the slot holding this exact loader is cleared.
		int p;
		for (p = 0; p < curLoaders.length; p++) {
			if (task == curLoaders[p]) {
				curLoaders[p] = null;
				break;
			}
		}
		
		if (p >= curLoaders.length) {
			Log.w(TAG, "the finish task not in currently");
		}
	}

	/**
	 * 向线程池添加，有空闲线程执行任务
	 * @return
	 */
	private synchronized static boolean execute() {
		// Fills each empty slot with the first pooled loader whose URL is not running, counting
		// slots filled earlier in the same pass. A blocked loader stays pooled until a finishing
		// loader calls execute again.
		boolean isFound = false;
		int p;
		int ct;
		int si;
		HttpLoader t;
		if (taskPool.size() != 0) {
			for (ct = 0; ct < curLoaders.length; ct++) {
				if (curLoaders[ct] == null) {
					// 找到空间执行任务
					for (p = 0; p < taskPool.size(); p++) {
						t = taskPool.get(p);
						// 查看是否有同名任务
						si = -1;
						for (int i = 0; i < curLoaders.length; i++) {
							if (curLoaders[i] != null) {
								if (t.getUrl().equals(
										curLoaders[i].getUrl())) {
									si = i;
									break;
								}
							}
						}
						if (si < 0) {
							curLoaders[ct] = t;
							taskPool.remove(p);
							isFound = true;
							new Thread(t).start();
							break;
						} else {
							Log.v(TAG, "有雷同任务：" + t.getUrl());
						}
					}
				}
			}
		}
		return isFound;
	}
	
	/**
	 * Both constructors set the shared static fileCache.
	 */
	public HttpFileTask(){
		fileCache = HttpFileCache.getInstance();
	}
	
	public HttpFileTask(ImageCallback listener){
		fileCache = HttpFileCache.getInstance();
		callback = listener;
	}
	
	/**
	 * 设置图片加载完成回调监听对象
	 */
	public void setListener(ImageCallback listener){
		callback = listener;
	}

	public String loadFile(final String imageUrl, final String key, final HttpFileCache.CacheCallback callBack) {
		long ddd = System.currentTimeMillis();
		// Requires a non-empty URL, while the key is used only when saving. The logged time covers
		// queuing, not the download, and the method returns null.
		if (imageUrl != null && imageUrl.length() != 0) {
			addTask(new HttpLoader(imageUrl, key, callBack));
			execute();
			long ccc = System.currentTimeMillis();
			Log.w(TAG, (ccc - ddd) + "毫秒loadFile解析：");
		}
		return null;
	}

	/**
	 * 跑多一个线程，下载URL更新，这个不进入任务队列
	 * @param imageUrl
	 * @param fileStr
	 * @param key
	 * @param callBack
	 * @return
	 */
	public String loadFileUpdate(final String imageUrl, final StringBuilder fileStr, final String key, final HttpFileCache.CacheCallbackUpdate callBack) {
		new Thread(new Runnable() {

			public void run() {
				long ddd = System.currentTimeMillis();
				StringBuilder jsonStr = HttpHelper.issueHttpGet(imageUrl);
				// Nothing is saved or reported when the fetch yields null or the callback rejects
				// the result.
				if(jsonStr != null && callBack.isCorrectFile(jsonStr)){
					Log.i(TAG, jsonStr.toString());
					Log.i(TAG, String.valueOf(fileStr));
					//更新的版本与本地原来的版本不同，才执行保存覆盖操作
					if(fileStr != null && !(jsonStr.toString()).equals(fileStr.toString()))
					{
						//执行保存本地操作
						HttpFileCache.getInstance().saveStringToSd(jsonStr.toString(), key);
						// The save happens before this call, so ifLoadedUpdate can read the new
						// file by its key. This branch never runs when fileStr is null.
						callBack.ifLoadedUpdate(key);
					}
					long ccc = System.currentTimeMillis();
					Log.w(TAG, (ccc-ddd) + "毫秒覆盖保存：");
				}
			}
		}).start();
		return null;
	}

	class HttpLoader implements Runnable {

		private TaskObj mPair;
		public HttpLoader(String u, String o, HttpFileCache.CacheCallback callBack){
			mPair =new TaskObj(u, o, callBack);
		}
		public String getUrl() {
			return mPair.url;
		}
		public void run() {
			long ddd = System.currentTimeMillis();
			// The fetch runs on this loader's own thread outside any lock, so the other slots keep
			// downloading meanwhile.
			mPair.jsonStr = HttpHelper.issueHttpGet(mPair.url);
			fileCache = HttpFileCache.getInstance();
			//如果工作正常，保存数据
			if(mPair.jsonStr != null && mPair.callBack.isCorrectFile(mPair.jsonStr))
			{
				fileCache.saveStringToSd(mPair.jsonStr.toString(), mPair.key);
				long ccc = System.currentTimeMillis();
				Log.w(TAG, (ccc-ddd) + "毫秒覆盖保存：");
			}
			// Freeing the slot before calling execute lets a queued duplicate of this URL start
			// now.
			taskFinish(this);
			execute();
		}
	}

	public class TaskObj { 
		public String url;
		public String key;
		/**
		 * HttpLoader.run fills this with the fetched text; it stays null until then.
		 */
		public StringBuilder jsonStr;
		public HttpFileCache.CacheCallback callBack;
		  public TaskObj(String u, String o, HttpFileCache.CacheCallback call) {
			  url=u;
			  key=o;
			  jsonStr=null;
			  callBack=call;
		 }
	}
	
	/** 
	 * 回调接口 
	 */ 
	public interface ImageCallback {
		public void imageLoaded(StringBuilder jsonStr,String key, Object title);
	}
}
