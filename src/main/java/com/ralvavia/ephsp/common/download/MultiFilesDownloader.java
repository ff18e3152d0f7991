/*
 * Downloads a list of files one after another on an AsyncTask worker thread, writing each item's
 * URL to its local path while a non-cancellable horizontal progress dialog shows the current
 * file's percentage and a done/total count. The caller builds it with a context and the list, sets
 * a listener, then calls execute(). onPostExecute dismisses the dialog and calls downFileComplete
 * or downFileFailed depending on the result string, and the first exception ends the whole run.
 */
package com.ralvavia.ephsp.common.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralvavia.ephsp.common.FileUtils;
import com.ralvavia.ephsp.common.MyFile;
import com.ralvavia.ephsp.common.StringUtils;
import com.ralvavia.ephsp.view.cv.CustomProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventListener;

public class MultiFilesDownloader extends AsyncTask<String, Integer, String> {
    /**
     * True from onPreExecute until onPostExecute, onCancelled or a failed download sets it back to
     * false; read through getISDownloading.
     */
    private boolean ISDownloading = false;
    private String MyUrl = "";
    /**
     * Items whose bytes were fully written, in download order; its size is the numerator of the
     * done/total label.
     */
    private ArrayList<MyFile> HadDownItemList = new ArrayList<MyFile>();
    private CustomProgressDialog MyPD;
    private long TotalSize;
    /**
     * Bytes written for the current file only; reset before each file so the percentage restarts
     * at zero.
     */
    private int downfilesize;
    private Context MyContext;
    private String Mylan = "hk";
    private ArrayList<MyFile> DownItemList = new ArrayList<MyFile>();// 一些要下载的文件

    public String getMylan() {
        return Mylan;
    }

    public void setMylan(String mylan) {
        Mylan = mylan;
    }

    public ArrayList<MyFile> getDownItemList() {
        return DownItemList;
    }

    public void setDownItemList(ArrayList<MyFile> downItemList) {
        DownItemList = downItemList;
    }

    public MultiFilesDownloader(Context pContext, ArrayList<MyFile> pDownItemList) {
        this.MyContext = pContext;
        DownItemList = pDownItemList;
    }

    // ~ Listener ---------------------------------------------------------------------------------------------
    public interface ThisListener extends EventListener {
        void downFileComplete(MultiFilesDownloader pDownInfo);// 下载成功

        void downFileFailed(MultiFilesDownloader pDownInfo);// 下载失败
    }

    public ThisListener MyThisListener;

    public void setThisListener(ThisListener pListener) {
        MyThisListener = pListener;
    }

    public final ThisListener getThisListener() {
        return MyThisListener;
    }

    @Override
    protected void onPreExecute() {
        // 任务开始前--进度条出现
        MyPD = new CustomProgressDialog(MyContext);
        MyPD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        MyPD.setCancelable(false);
        // A max of 100 matches the whole percent values sent by publishProgress.
        MyPD.setMax(100);
        MyPD.show();
        ISDownloading = true;
    }

    @Override
    protected String doInBackground(String... params) {
        // Stays at this success marker unless the catch block replaces it; onPostExecute compares
        // against the same literal.
        String serverResponse = "download_suess";
        HttpURLConnection urlConn = null;

        InputStream inputStream = null;
        for (int i = 0; i < DownItemList.size(); i++) {
            String s_url = DownItemList.get(i).getUrl();
            // Uri.encode leaves the characters ":/?#&=%@$" as they are, so the scheme, path
            // separators, query delimiters and existing %-escapes survive. Other characters, such
            // as spaces, are percent-encoded.
            String enurl = Uri.encode(s_url, ":/?#&=%@$");
            String localfilepath = DownItemList.get(i).getLUrl();
            File file = new File(localfilepath);
            OutputStream fileStream = null;
            try {
                //连接
                URL url = new URL(enurl);
                urlConn = (HttpURLConnection) url.openConnection();
                // For an HTTP error status HttpURLConnection.getInputStream throws, which sends
                // control to the catch block and stops the remaining downloads.
                inputStream = urlConn.getInputStream();
                System.out.println("urlConn.length:" + urlConn.getContentLength());

                // 没有扩展名的文件跳过
                String FileFormat = FileUtils.getFileFormat(enurl);
                // Files whose encoded URL yields no extension are not written and not added to
                // HadDownItemList; the finally block still disconnects before the next item.
                if (StringUtils.isEmpty(FileFormat)) {
                    continue;
                }
                fileStream = new FileOutputStream(file);
                byte[] buffer = new byte[4096];// 下载的缓冲区

                int size = 0;// 读出的长度
                downfilesize = 0;
                while ((size = inputStream.read(buffer)) > 0) {
                    fileStream.write(buffer, 0, size);
                    downfilesize += size;
                    // 进度条走
                    publishProgress((int) (downfilesize * 100L / urlConn.getContentLength()));
                }
                fileStream.flush();
                // Recorded only after the last read and the flush, so a file interrupted midway is
                // never counted.
                HadDownItemList.add(DownItemList.get(i));
            } catch (Exception e) {
                System.out.println("down files failed: " + e.toString());
                serverResponse = "download_failed";
                MyPD.dismiss();
                ISDownloading = false;
                // Breaking here abandons every later item, and the result string tells
                // onPostExecute to report failure.
                break;
            } finally {
                // Runs after success, after the extension skip and after the failure break alike,
                // so the connection and output stream are released per item.
                if (urlConn != null) {
                    urlConn.disconnect();
                }
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
        return serverResponse;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // 进度条走
        MyPD.setProgress(values[0]);// 进度条进度
        if (HadDownItemList != null)
            MyPD.setFileNumberTotal(String.valueOf(HadDownItemList.size()) + "/" + DownItemList.size());
    }

    @Override
    protected void onPostExecute(String result) {
        System.out.println("result: " + result);
        // 任务结束时，进度条消失
        MyPD.dismiss();// 进度条消失
        if (result.equals("download_suess")) {// 成功
            if (MyThisListener != null) {
                MyThisListener.downFileComplete(this);// 下载成功
            }
        } else {// 下载失败
            if (MyThisListener != null) {
                MyThisListener.downFileFailed(this);
            }
        }
        // Cleared after the listener returns, so callbacks still see getISDownloading() as true.
        ISDownloading = false;
    }

    @Override
    protected void onCancelled() {
        MyPD.dismiss();
        ISDownloading = false;
    }

    public boolean getISDownloading() {
        return ISDownloading;
    }

    /**
     * Sets the dialog's title to the string resourceId. Like setMessage, this needs MyPD, which
     * exists only once onPreExecute has run.
     */
    public void setTitle(int resourceId) {
        MyPD.setProgressTitle(MyContext.getText(resourceId));
    }

    public void setMessage(int resourceId) {
        MyPD.setMessage(MyContext.getText(resourceId));
    }
}
