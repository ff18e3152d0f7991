/*
 * Uploads local files as one multipart POST on a background thread while a modal progress dialog
 * shows the percentage sent, then reports the outcome through ThisListener. The URL and
 * authorization come from the constructor, and the content id, user id, token, user agent and file
 * list are set by the caller before execute, because doInBackground reads them into the request
 * headers and the entity. onPreExecute creates and shows the dialog, and transfer callbacks from
 * CustomMultipartEntity become progress updates. onPostExecute or onCancelled dismisses the dialog
 * and clears isSending, and failure is passed between the steps as the string "upload_failed".
 */
package com.ralvavia.ephsp.common.upload;

import android.content.Context;
import android.os.AsyncTask;

import com.ralvavia.ephsp.common.MyFile;
import com.ralvavia.ephsp.view.cv.CustomProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpMultipartPost extends AsyncTask<String, Integer, String> {

    /**
     * Null until onPreExecute runs, so setTitle, setMessage and the progress callbacks work only
     * after execute has been called.
     */
    private CustomProgressDialog pd;
    private String MyAuthorization = "";
    private String MyUrl = "";

    /**
     * Assigned from the entity's content length just before the request runs, and used as the
     * denominator for the percentage.
     */
    private long totalSize;
    /**
     * True from onPreExecute until onPostExecute, onCancelled or an exception during the upload.
     */
    private boolean isSending = false;
    private String Mylan = "hk";
    private ArrayList<MyFile> FileList = new ArrayList<MyFile>();
    private int AContentID = 0;
    private String MyUserAgen = "";
    private Context context;

    private String UserID = "";
    private String Token = "";



    public HttpMultipartPost(Context ctx, String pAuthorization, String pUrl) {
        context = ctx;
        MyAuthorization = pAuthorization;
        MyUrl = pUrl;
    }

    public String getMylan() {
        return Mylan;
    }

    public void setMylan(String mylan) {
        Mylan = mylan;
    }

    public ArrayList<MyFile> getFileList() {
        return FileList;
    }

    public void setFileList(ArrayList<MyFile> fileList) {
        FileList = fileList;
    }

    public int getAContentID() {
        return AContentID;
    }

    public void setAContentID(int aContentID) {
        AContentID = aContentID;
    }

    public String getMyUserAgen() {
        return MyUserAgen;
    }

    public void setMyUserAgen(String myUserAgen) {
        MyUserAgen = myUserAgen;
    }

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String user_id) {
        this.UserID = user_id;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        this.Token = token;
    }


    public interface ThisListener extends EventListener {
        void sendFileComplete(HttpMultipartPost Sender);

        void sendFileFailed(HttpMultipartPost Sender);
    }


    /**
     * May stay null, in which case onPostExecute shows no outcome to anyone and only dismisses the
     * dialog.
     */
    public ThisListener MyThisListener;

    public void setThisListener(ThisListener pListener) {
        MyThisListener = pListener;
    }


    public final ThisListener getThisListener() {
        return MyThisListener;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(context);
        // 1: horizontal progress bar
        pd.setProgressStyle(1);
        // A non-cancelable dialog keeps the user from closing it while the upload is still
        // running.
        pd.setCancelable(false);
        pd.show();
        isSending = true;
    }

    @Override
    protected String doInBackground(String... params) {
        String serverResponse = "";

        HttpClient httpClient = new DefaultHttpClient();
        HttpContext httpContext = new BasicHttpContext();


        HttpPost httpPost = new HttpPost(MyUrl);
        // Each header is sent even when its value is still the default, so the server receives
        // empty strings and an acontent_id of "0" unless the setters were called.
        httpPost.addHeader("Authorization", MyAuthorization);
        httpPost.addHeader("acontent_id", String.valueOf(AContentID));
        httpPost.addHeader("user_id", getUserID());
        httpPost.addHeader("token", getToken());
        httpPost.addHeader("User-Agent", getMyUserAgen());

        try {
            CustomMultipartEntity multipartContent = new CustomMultipartEntity(
                    new CustomMultipartEntity.ProgressListener() {
                        @Override
                        public void transferred(long num) {
                            // Float division keeps the fraction; with 512000 of 1024000 bytes sent
                            // the result is 0.5 * 100 = 50, whereas integer division would give 0
                            // until the end.
                            publishProgress((int) ((num / (float) totalSize) * 100));
                        }
                    });

            // Each existing file is sent as a FileBody part
            if (FileList != null && FileList.size() > 0) {
                for (int i = 0; i < FileList.size(); i++) {
                    // Paths that do not exist are skipped without error, and if none exist the
                    // request is still sent with no file parts.
                    File myfile = new File(FileList.get(i).getLUrl());
                    if (myfile.exists())
                        multipartContent.addPart(myfile.getName(), new FileBody(myfile));
                    //多个文件
                }
            }

            // Once we have  EntityBuilt set it to our httpPost
            totalSize = multipartContent.getContentLength();
            // totalSize is assigned before execute streams the entity, so transferred divides by
            // the real length.
            httpPost.setEntity(multipartContent);

            HttpResponse response = httpClient.execute(httpPost, httpContext);
            // Whatever body the server returns is taken as success, whatever its HTTP status,
            // unless it is literally "upload_failed".
            serverResponse = EntityUtils.toString(response.getEntity());

        } catch (Exception ex) {
            // Any exception while building or sending the request produces the failure sentinel,
            // which onPostExecute turns into sendFileFailed.
            ex.printStackTrace();
            serverResponse = "upload_failed";
            pd.dismiss();
            isSending = false;
        }

        // Runs on both the success path and the failure path, releasing the client's connections.
        httpClient.getConnectionManager().shutdown();
        return serverResponse;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Values run from 0 to 100 and are computed in the transfer callback.
        pd.setProgress((progress[0]));
    }

    @Override
    protected void onPostExecute(String result) {
        System.out.println("result: " + result);

        pd.dismiss();
        // Comparing against the sentinel sends the exception path to sendFileFailed, and every
        // other result goes to sendFileComplete.
        if (result.equals("upload_failed")) {
            if (MyThisListener != null)
                MyThisListener.sendFileFailed(HttpMultipartPost.this);
        } else {
            if (MyThisListener != null)
                MyThisListener.sendFileComplete(HttpMultipartPost.this);
        }
        isSending = false;

    }

    @Override
    protected void onCancelled() {
        // After cancellation onPostExecute does not run, so neither listener callback fires, and
        // the dialog, which the user cannot dismiss, is dismissed here.
        pd.dismiss();
        isSending = false;
    }

    public boolean getISSending() {
        return isSending;
    }

    public void setTitle(int res) {
        // Needs pd, which exists only once onPreExecute has run.
        pd.setProgressTitle(context.getText(res));
    }

    public void setMessage(int res) {
        pd.setMessage(context.getText(res));
    }
}
