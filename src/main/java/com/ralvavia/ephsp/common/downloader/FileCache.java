package com.ralvavia.ephsp.common.downloader;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.ralvavia.ephsp.common.FileUtils;
import com.ralvavia.ephsp.common.MyUtils;
import com.ralvavia.ephsp.common.StringUtils;
import com.ralvavia.ephsp.model.AppGlobal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Singleton that stores downloaded files on external storage and trims them by size, free space
 * and age. Sizes here are in MB.
 */
public class FileCache {
    private static final String TAG = "FileCache";// 类型
    // Max size of cache in MB
    private static final int CACHE_SIZE = 30;// 缓存最大
    /**
     * This is compared against CalculateFreeSpaceOnSDCard, which truncates to whole MB, so 0.9 MB
     * free counts as 0 and falls below this minimum.
     */
    private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 1;// 缓存余量
    // Default cached time for image
    private static final long MyTimeDiff = 259200000;// 缓存被清空的时间 3天
    public static final String SDCardDIR = Environment.getExternalStorageDirectory().toString();
    private static volatile FileCache singleton;
    private FileTask MyFileTask;
    private int MB = 1024 * 1024;

    public static FileCache getInstance() {
        //双重检查加锁
        if (singleton == null) {
            synchronized (HttpFileCache.class) {
                if (singleton == null) {
                    singleton = new FileCache();
                }
            }
        }
        return singleton;
    }

    private FileCache() {
        MyUtils.checkMyDir();// 检查sd卡文件夹
    }

    /**
     * Remove the oldest 40% of cached files when the cache is bigger than CACHE_SIZE MB
     * or free space is less than FREE_SD_SPACE_NEEDED_TO_CACHE MB.
     * <p/>
     * Returns false when the sd card isn't mounted or free space is at most CACHE_SIZE MB.
     */
    public boolean RemoveCache(String dirPath) {
        boolean z = true;
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        // A missing or unlistable directory returns true before the mount check.
        if (files == null)
            return true;
        // sd isn't exists
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
            return false;

        int dirSize = 0;
        for (int i = 0; i < files.length; i++) {
            // Only direct children are summed.
            dirSize += files[i].length();
        }
        // cache size is bigger than MAX_CACHE_SIZE Or free size is less
        // than FREE_SD_SPACE_NEEDED_TO_CACHE,then delete for 40% of the files
        if (dirSize > MB * CACHE_SIZE
                || FREE_SD_SPACE_NEEDED_TO_CACHE > CalculateFreeSpaceOnSDCard()) {
            // 40% rounded down: 25 files gives 10 deletions, and fewer than 3 files gives none.
            int removeFactor = (int) ((0.4) * files.length);
            // Order files with last modif
            Arrays.sort(files, new FileLastModifSort());
            for (int i = 0; i < removeFactor; i++) {
                files[i].delete();
            }
        }

        // sd is full
        if (CalculateFreeSpaceOnSDCard() <= CACHE_SIZE)
            z = false;
        // This becomes false whenever free space after trimming is at most 30 MB, even if files
        // were deleted.
        return z;
    }

    // Calculate SD card Memory space
    // 计算sd空间
    private int CalculateFreeSpaceOnSDCard() {
        int i = 0;
        if (AppGlobal.App_FileDir != null) {
            StatFs stat = new StatFs(AppGlobal.App_FileDir.getPath());
            // Example: 2000 available blocks × 4096 bytes = 8192000 bytes ≈ 7.8 MB, truncated to
            // 7. With no App_FileDir the result is 0, below the 1 MB minimum.
            double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat
                    .getBlockSize()) / MB;
            i = (int) sdFreeMB;
        }
        return i;
    }

    // Check memory space available
    public String CheckFreeSpace() {
        String temp = "OK";
        if (FREE_SD_SPACE_NEEDED_TO_CACHE > CalculateFreeSpaceOnSDCard()) {
            temp = "您的sd卡空间不足1M的空间，无法使用缓存节约流量，加快浏览速度！建议腾出1M的空间";
        }
        return temp;
    }

    // Update file timestamp
    // 更新文件的缓存时间
    private void UpdateFileTime(String path) {
        File file = new File(path);
        long newModifiedTime = System.currentTimeMillis();
        // Refreshing lastModified keeps recently read files out of age- and oldest-first deletion.
        // The boolean result is ignored.
        file.setLastModified(newModifiedTime);
    }

    /**
     * @param pDType          File Type /web,jpg or other
     * @param pFileUrl        file url
     * @param pInputStream    Int:type /InputStream
     * @param pFileCacheCallback used to callback the load function
     */
    public void SaveFileInputStreamToSDAsync(int pDType,
                                             String pFileUrl,
                                             int pActivityID,
                                             InputStream pInputStream,
                                             AsyncFileDownloader.AsyncFileDownloaderCallback pFileCacheCallback) {
        // A null stream does nothing and fires no callback.
        if (pInputStream != null) {
            MyFileTask = FileTask.getInstance();
            MyFileTask.SaveFile(pDType, pFileUrl, pActivityID, pInputStream, pFileCacheCallback);
        }
    }

    /**
     * @param pDType File Type /,jpg or other
     * @param pFileUrl file url
     * @param pInputStream Int:type /InputStream
     *                     <p/>
     *                     在本地保存文件（同步）。
     */
    public void SaveFileInputStreamToSD(int pDType, String pFileUrl, InputStream pInputStream) {
        if (pInputStream != null) {
            /*检查是否有空间*/
            if (FREE_SD_SPACE_NEEDED_TO_CACHE > CalculateFreeSpaceOnSDCard()) {
                Log.e(TAG, "SD空間不足");
                return;
            }

            // The flag true matches CheckFile, so a file saved here is found there.
            String localfilepath = MyUtils.getLocalFilePath(pDType, pFileUrl, true);
            File file = new File(localfilepath);
            OutputStream fileStream = null;

            try {
                /*获取文件扩展名，没有扩展名时不保存*/
                String FileFormat = FileUtils.getFileFormat(pFileUrl);
                if (StringUtils.isEmpty(FileFormat)) {
                    return;
                }
                fileStream = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int size = 0;
                while ((size = pInputStream.read(buffer)) > 0) {
                    fileStream.write(buffer, 0, size);
                }
                fileStream.flush();
            } catch (FileNotFoundException e) {
                Log.w("ImageFileCache", "FileNotFoundException");
                e.printStackTrace();
            } catch (IOException e) {
                Log.w("ImageFileCache", "IOException");
                e.printStackTrace();
                // A part-written file would pass CheckFile and never be downloaded again.
                file.delete();
            } finally {
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Remove expired cached images
     */
    public void RemoveExpiredCache(String dirPath, String filename) {
        File file = new File(dirPath, filename);
        long currentTime = System.currentTimeMillis();
        long fileTime = file.lastModified();
        // The age comes from lastModified, which CheckFile and CheckFileName refresh on every hit.
        if ((currentTime - fileTime) > MyTimeDiff) {
            Log.i("ImageFileCache", "Clear some expiredcache files ");
            file.delete();
        }
    }

    /**
     * Check if the file exists in local or not
     */
    public boolean CheckFile(int pDType, String pFileUrl) {// 被读取的时候调用检查是否存在该文件，如果存在则更新时间
        boolean temp = false;

        // CheckFile and CheckFileNameAndSize pass true, while CheckFileName passes false to
        // MyUtils.getLocalFilePath.
        String path = MyUtils.getLocalFilePath(pDType, pFileUrl, true);// 转成路径，独立判断本地是否有这个文件的功能
        File file = new File(path);

        if (file.exists()) {
            temp = true;
            UpdateFileTime(path);
        }
        return temp;
    }

    public boolean CheckFileName(int pDType, String pFileName) {
        boolean temp = false;

        String path = MyUtils.getLocalFilePath(pDType, pFileName, false);// 转成路径，独立判断本地是否有这个文件的功能
        File file = new File(path);

        if (file.exists()) {
            temp = true;
            UpdateFileTime(path);
        }
        return temp;
    }

    public boolean CheckFileNameAndSize(int pDType, String pFileName) {
        boolean temp = false;

        String path = MyUtils.getLocalFilePath(pDType, pFileName, true);// 转成路径，独立判断本地是否有这个文件的功能
        File file = new File(path);

        if (file.exists()) {
            temp = true;
            // A zero-length file counts as absent. Unlike the other checks, this one does not
            // refresh the timestamp.
            if (file.length() == 0) {
                temp = false;
            }
        }
        return temp;
    }

    /**
     * Sorts according file last modified timestamp
     * docs:
     * 让cache里面的文件按照时间顺序来排列，这样最前面的就是最老的文件，激活缓存策略的时候删除这种文件就好了
     */
    private class FileLastModifSort implements Comparator<File> {
        /**
         * Ascending order, so an older file compares lower.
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
}
