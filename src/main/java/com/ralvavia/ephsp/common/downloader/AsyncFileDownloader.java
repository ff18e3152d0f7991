/*
 * Fetches remote files in the background with at most four loaders running at once, never starting
 * two loaders for the same URL together. LoadFile skips URLs already cached by FileCache,
 * otherwise queues a FileLoader with AddTask and calls Execute to fill free slots. Each loader
 * opens its URL on its own thread, hands the stream to FileCache, then frees its slot and starts
 * the next waiting task. The queue and slots are static, so every instance shares them.
 */
package com.ralvavia.ephsp.common.downloader;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralvavia.ephsp.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Save the file get from url in sd card
 *
 */
public class AsyncFileDownloader {
    private static final String TAG = "AsyncFileDownloader";
    private static final int MyHandler_Action_LoadedCallBack = 1;
    private AsyncFileDownloaderCallback MyCB;// 文件下载后回调接口,写入本地时回调
    /**
     * Size of CurLoaders, hence the cap on loaders running at once across all instances.
     */
    private static final int MaxThreads = 4;
    private static FileCache MyFileCache;
    private static ArrayList<FileLoader> TaskPool = new ArrayList<FileLoader>();// 等待执行的FileLoader任务
    private static FileLoader CurLoaders[] = new FileLoader[MaxThreads];

    public AsyncFileDownloader(AsyncFileDownloaderCallback pCB) {
        MyFileCache = FileCache.getInstance();
        MyCB = pCB;
    }

    /**
     * A Handler built with no Looper argument binds to the thread that constructs this object, so
     * FileLoaded from the error path runs on that thread.
     */
    private Handler MyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MyHandler_Action_LoadedCallBack:
                    FileInfo fi = (FileInfo) msg.obj;
                    if (MyCB != null) {
                        MyCB.FileLoaded(fi.DType, fi.FileUrl, fi.ActivityID);
                    }
                    break;
            }
        }
    };

    public interface AsyncFileDownloaderCallback {
        public void FileLoaded(int pDType, String pFileUrl, int pActivityID);// 下载后回调，传入文件类型，网址，activityID
    }

    public void SetListener(AsyncFileDownloaderCallback pCB) {
        MyCB = pCB;
    }

    private class FileInfo {// inner class
        public int DType;
        public String FileUrl;
        public InputStream MyInputStream;
        public int ActivityID = 0;// 用于区分是哪一个找文件的

        public FileInfo(int pDType, String pFileUrl, int pActivityID) {
            DType = pDType;
            FileUrl = pFileUrl;
            ActivityID = pActivityID;
            MyInputStream = null;
        }
    }

    private class FileLoader implements Runnable {// 下载类
        private FileInfo MyFileInfo;

        public FileInfo getMyFileInfo() {
            return MyFileInfo;
        }

        public void setMyFileInfo(FileInfo myFileInfo) {
            MyFileInfo = myFileInfo;
        }

        public FileLoader(int pDType, String pFileUrl, int pActivityID) {
            MyFileInfo = new FileInfo(pDType, pFileUrl, pActivityID);
        }

        public void run() {
            try {
                // On success no message is posted here; the callback is passed with the stream to
                // FileCache.SaveFileInputStreamToSDAsync instead.
                MyFileInfo.MyInputStream = GetInputStream(MyFileInfo.DType, MyFileInfo.FileUrl, MyFileInfo.ActivityID, MyCB);
                // The slot is freed before Execute so this loader's own slot can go to the next
                // waiting task.
                TaskFinish(this);
                Execute();
            } catch (Exception e) {
                TaskFinish(this);
                Execute();
                // On failure the caller still receives FileLoaded, with the same type, URL and
                // ActivityID, from the handler.
                MyHandler.sendMessage(MyHandler.obtainMessage(MyHandler_Action_LoadedCallBack,
                        MyFileInfo));
            }
        }
    }

    /**
     * Duplicates are checked only against waiting tasks, not running ones; a task whose URL is
     * already waiting is dropped, so its own ActivityID is not queued.
     */
    private static synchronized void AddTask(FileLoader pLoaderTask) {// 往线程池里加线程，判断线程池里是否有同一个下载的任务了
        boolean ifhastask = false;
        if (TaskPool != null && TaskPool.size() > 0) {
            for (int i = 0; i < TaskPool.size(); i++) {
                if (TaskPool.get(i).getMyFileInfo().FileUrl.equals(pLoaderTask.getMyFileInfo().FileUrl)) {
                    ifhastask = true;
                    break;
                }
            }
        }

        if (!ifhastask) {
            TaskPool.add(pLoaderTask);
        }
    }

    private static synchronized void TaskFinish(FileLoader pLoaderTask) {
        int i;
        for (i = 0; i < CurLoaders.length; ++i) {
            // Matches by object identity, not by URL, so only the exact loader that finished gives
            // up its slot.
            if (pLoaderTask == CurLoaders[i]) {
                CurLoaders[i] = null;// 线程池里的线程到达最大时空出位置
                break;
            }
        }
        if (i >= CurLoaders.length) {
            Log.w(TAG, "the finish task not in currently");
        }
    }

    // 为每个空闲位置启动一个与正在执行的任务网址不同的等待任务
    private static synchronized boolean Execute() {
        boolean flag = false;
        if (TaskPool.size() != 0) {
            for (int ct = 0; ct < CurLoaders.length; ++ct) {
                if (CurLoaders[ct] == null) {
                    // Example: slots [A, null, null, null] and waiting [A2, B] where A2 has A's
                    // URL: for slot 1, A2 is skipped and B starts; for slot 2, A2 is skipped again
                    // and stays waiting until A finishes.
                    for (int p = 0; p < TaskPool.size(); p++) {
                        FileLoader t = TaskPool.get(p);
                        int si = -1;//上一个同一个任务的位置
                        for (int k = 0; k < CurLoaders.length; k++) {
                            if (CurLoaders[k] != null && t.getMyFileInfo().FileUrl.equals(CurLoaders[k].getMyFileInfo().FileUrl)) {
                                si = k;
                                break;
                            }
                        }
                        if (si >= 0) {
                            Log.v(TAG, "有雷同任务：" + t.getMyFileInfo().FileUrl);
                        } else {
                            CurLoaders[ct] = t;
                            // After remove(p) later indices shift, so the break ends the scan of
                            // the pool for this slot.
                            TaskPool.remove(p);
                            flag = true;
                            new Thread(t).start();
                            break;
                        }
                    }
                }
            }
        }
        return flag;
    }

    private static InputStream GetInputStream(int pDType, String pFileUrl, int pActivityID,
                                              AsyncFileDownloaderCallback pCB) {
        try {
            InputStream i = GetInputStreamFormUrl(pFileUrl);

            if (i != null) {
                MyFileCache.SaveFileInputStreamToSDAsync(pDType, pFileUrl, pActivityID, i, pCB);
            } else {
                return null;
            }
            return i;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Percent-encodes all characters except :/?#&=%@$ and opens the URL, returning null after
     * printing the stack trace when the URL is malformed or the connection fails.
     */
    public static InputStream GetInputStreamFormUrl(String pURLStr) {
        InputStream inputStream = null;
        try {
            String enurl = Uri.encode(pURLStr, ":/?#&=%@$");
            URL url = new URL(enurl);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            inputStream = urlConn.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;

    }


    public void LoadFile(int pDType, String pFileUrl, int pActivityID) {
        if (StringUtils.isEmpty(pFileUrl)) return;
        // CheckFile is true when the local copy exists, and it also refreshes that file's modified
        // time; then nothing is queued and no FileLoaded callback is produced here.
        if (!MyFileCache.CheckFile(pDType, pFileUrl)) {
            AddTask(new FileLoader(pDType, pFileUrl, pActivityID));
            // If all four slots are busy the task just waits in TaskPool until a running loader
            // finishes and calls Execute.
            Execute();
        }
    }
}
