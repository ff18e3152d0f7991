package com.ralvavia.ephsp.view;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.ralvavia.ephsp.AppContext;
import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.common.DBHelperUtils;
import com.ralvavia.ephsp.common.MyFile;
import com.ralvavia.ephsp.common.MyUtils;
import com.ralvavia.ephsp.common.UIHelper;
import com.ralvavia.ephsp.common.download.MultiFilesDownloader;
import com.ralvavia.ephsp.common.upload.HttpMultipartPost;
import com.ralvavia.ephsp.model.AContent;
import com.ralvavia.ephsp.model.MyResult;
import com.ralvavia.ephsp.model.SysRec;
import com.ralvavia.ephsp.view.cv.AudioView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
	该程序是提供给网页的MobileClient端主程序
*/
public class HomeActivity extends BaseActivity {
    
    
    // multiparts 传送文件
    private HttpMultipartPost mful=null;

    // 多文件下载
    private MultiFilesDownloader mfdl=null;

    //audio control 语音
    private AudioView av_myaudio;


    private String language;

    /*
    Function:WCBHandler_DownloadAContentFiles
	Description:下载作业文件（下载阶段）		
     */
    private void WCBHandler_DownloadAContentFiles(int pAction, String pCallbackFunName, JSONObject pJsonObject){
        try
        {
            //获取Ac信息
            final int acontent_id = appContext.getMyAppGlobal().getAcContentID();
            final int activity_id = appContext.getMyAppGlobal().getMyActivityID();
            appContext.getMyAppGlobal().getAcAssignmentID();
            final String user_id = appContext.getCurrentUser().getID();
            final String token = appContext.getCurrentUser().getCD_EsmartToken();
            final int usertype =appContext.getCurrentUser().get_usertype();
            final int f_action=pAction;
            final String f_callbackfunname=pCallbackFunName;
            //检查Ac文件夹
            MyUtils.checkAContentFileDir(activity_id,user_id,usertype,acontent_id);
            //弹出提示
            if(appContext.getLanguage().equals("en")){
                progressDialog = ProgressDialog.show(this, "",
                        getResources().getString(R.string.loading_connectserver_en), true, false);
            }else {
                progressDialog = ProgressDialog.show(this, "",
                        getResources().getString(R.string.loading_connectserver), true, false);
            }
            //定义handler
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    if (progressDialog != null
                            ) {
                        progressDialog.dismiss();
                    }
                    MyResult result = (MyResult) msg.obj;
                    switch (result.getResultCode()) {
                        case 0:{

                            final ArrayList<MyFile> dilist = appContext.FormatAContentFileList(result.getResultJsonArray(),acontent_id,activity_id,user_id,usertype);
                            System.out.println("dilist:" + dilist);
                            if(dilist != null && dilist.size() > 0) {
                                mfdl = new MultiFilesDownloader(HomeActivity.this,dilist);
                                mfdl.setMylan(appContext.getLanguage());
                                mfdl.setThisListener(new MultiFilesDownloader.ThisListener() {
                                    @Override
                                    public void downFileFailed(MultiFilesDownloader pMultiFilesDownloader) {
                                        int resultcode=3;
                                        String resultmessage="";
                                        if(appContext.getLanguage().equals("en")){
                                            resultmessage=getResources().getString(R.string.T_Error_Message_DownfilesFailed_en);
                                        }else{
                                            resultmessage=getResources().getString(R.string.T_Error_Message_DownfilesFailed);
                                        }
                                        WCBHandlerCallback(f_action,resultcode,resultmessage,"",f_callbackfunname);
                                    }

                                    @Override
                                    public void downFileComplete(MultiFilesDownloader pMultiFilesDownloader) {
                                        WCBHandlerCallback(f_action,0,"","",f_callbackfunname);
                                    }
                                });
                                mfdl.execute();
                                //设置提示信息
                                mfdl.setTitle(appContext.getLanguage().equals("en")?R.string.download_en:R.string.download);
                                mfdl.setMessage(appContext.getLanguage().equals("en")?R.string.progressbar_content3_en:R.string.progressbar_content3);
                            }else{
                                WCBHandlerCallback(f_action,0,"","",f_callbackfunname);
                            }
                            break;
                        }
                    }
                }
            };
            //建立线程
            new Thread() {
                public void run() {
                    Message msg = new Message();
                    try {
                        MyResult result = appContext.apiGetDownLoadFileList(acontent_id, user_id, token);
                        System.out.println("=========DownLoad_result======"+result);
                        msg.obj=result;
                        //成功
                    } catch (Exception e) {
                        // 失败
                        MyResult result=new MyResult();
                        result.setResultCode(1);
                        result.setResultMessage(e.toString());
                        msg.obj=result;
                    }
                    handler.sendMessage(msg);
                }
            }.start();
        }catch(Exception e) {
            //构造错误消息
            int resultcode=2;
            String resultmessage;
            if(appContext.getLanguage().equals("en")){
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError_en);
            }else{
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError);
            }
            WCBHandlerCallback(pAction,resultcode,resultmessage,"",pCallbackFunName);
        }
    }
/*
    Function:WCBHandler_GetPhotoFromPhotoGallery
    Description:从相册上获取照片（网页）
 */
    private void WCBHandler_GetPhotoFromPhotoGallery(int pAction, String pCallbackFunName, JSONObject pJsonObject){
        try
        {
            //读取记录信息
            final int activity_id = appContext.getMyAppGlobal().getMyActivityID();
            final String user_id =appContext.getCurrentUser().getID();
            final int assignment_id= appContext.getMyAppGlobal().getAcAssignmentID();
            final int file_img_maxsize = pJsonObject.getInt("file_img_maxsize");
            appContext.getMyAppGlobal().setMyActivityID(activity_id);
            //生成系统记录信息
            SysRec sr=new SysRec();
            sr.setAction(pAction);
            sr.setCallbackFunName(pCallbackFunName);
            sr.setActivityID(activity_id);
            sr.setUserID(user_id);
            sr.setAssignmentID(assignment_id);
            sr.setImageMaxSize(file_img_maxsize);
            sr.setIFUseMediaLibrary(1);
            sr.setAnswerMode(4);
            appContext.getMyAppGlobal().setMySysRec(sr);
            //执行相关动作
            UIHelper.showSysRec(HomeActivity.this);
        }catch(Exception e) {
            //构造错误消息
            int resultcode=2;
            String resultmessage;
            if(appContext.getLanguage().equals("en")){
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError_en);
            }else{
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError);
            }
            WCBHandlerCallback(pAction,resultcode,resultmessage,"",pCallbackFunName);
        }
    }
    /*
    Function:WCBHandler_GetPhotoFromCamera
    Description:通过拍照获取照片（网页）
     */
    private void WCBHandler_GetPhotoFromCamera(int pAction, String pCallbackFunName, JSONObject pJsonObject){
        try
        {
            final int activity_id = appContext.getMyAppGlobal().getMyActivityID();
            final String user_id =appContext.getCurrentUser().getID();
            final int assignment_id= appContext.getMyAppGlobal().getAcAssignmentID();
            final int file_img_maxsize = pJsonObject.getInt("file_img_maxsize");
            appContext.getMyAppGlobal().setMyActivityID(activity_id);
            //生成系统记录信息
            SysRec sr=new SysRec();
            System.out.println("============SysRec=================");
            sr.setAction(pAction);
            sr.setCallbackFunName(pCallbackFunName);
            sr.setActivityID(activity_id);
            sr.setUserID(user_id);
            sr.setAssignmentID(assignment_id);
            sr.setImageMaxSize(file_img_maxsize);
            sr.setAnswerMode(4);
            appContext.getMyAppGlobal().setMySysRec(sr);
            //执行相关动作
            UIHelper.showSysRec(HomeActivity.this);
        }catch(Exception e) {
            //构造错误消息
            int resultcode=2;
            String resultmessage;
            if(appContext.getLanguage().equals("en")){
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError_en);
            }else{
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError);
            }
            WCBHandlerCallback(pAction,resultcode,resultmessage,"",pCallbackFunName);
        }
    }

    /*
    Function:WCBHandler_Record
    Description:开始录音（网页）
     */
    private void WCBHandler_Record(int pAction, String pCallbackFunName, JSONObject pJsonObject){
        try
        {
            String resultmessage;
            int activity_id = pJsonObject.getInt("activity_id");
            String user_id = pJsonObject.getString("user_id");
            int assignment_id= pJsonObject.getInt("assignment_id");
            int file_aud_maxtime = pJsonObject.getInt("file_aud_maxtime");
            appContext.getMyAppGlobal().setMyActivityID(activity_id);
            //生成系统记录信息
            SysRec sr=new SysRec();
            sr.setAction(pAction);
            sr.setCallbackFunName(pCallbackFunName);
            sr.setActivityID(activity_id);
            sr.setUserID(user_id);
            sr.setAssignmentID(assignment_id);
            sr.setAudMaxTime(file_aud_maxtime);
            appContext.getMyAppGlobal().setMySysRec(sr);
            //如果正在录音
            if(appContext.getMyAppGlobal().getMyAudioISRec()==1) {
                //提示正在录音
                if(appContext.getLanguage().equals("en")){
                    resultmessage=getResources().getString(R.string.T_Alert_Message_AudioRecording_en);
                }else {
                    resultmessage=getResources().getString(R.string.T_Alert_Message_AudioRecording);
                }
                WCBHandlerCallback(pAction,3,resultmessage,"",pCallbackFunName);
            }else if(appContext.getMyAppGlobal().getMyAudioISPlay()==1) {
                //如果正在播放
                if(appContext.getLanguage().equals("en")){
                    resultmessage=getResources().getString(R.string.T_Error_Message_AudioPlaying_en);
                }else{
                    resultmessage=getResources().getString(R.string.T_Error_Message_AudioPlaying);
                }
                WCBHandlerCallback(pAction,4,resultmessage,"",pCallbackFunName);
            }else{
                //可以录音
                MyResult myr = av_myaudio.startRecord();
                if(myr.getResultCode() != 0) {
                    //回调网页
                    WCBHandlerCallback(pAction, myr.getResultCode(), myr.getResultMessage(), "", pCallbackFunName);
                }
            }
        }catch(Exception e) {
            //构造错误消息
            int resultcode=2;
            String resultmessage;
            if(appContext.getLanguage().equals("en")){
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError_en);
            }else{
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError);
            }
            WCBHandlerCallback(pAction,resultcode,resultmessage,"",pCallbackFunName);
        }
    }
    /*
    Function:WCBHandler_StopRecord
    Description:停止录音（网页）
     */
    private void WCBHandler_StopRecord(int pAction, String pCallbackFunName, JSONObject pJsonObject){
        //停止录音
        MyResult myr=av_myaudio.stopRecord();
        //构造返回值
        String s_json="{\"fn\" : \""+myr.getResultContent()+"\"}";
        //回调网页
        WCBHandlerCallback(pAction,myr.getResultCode(),myr.getResultMessage(),s_json,pCallbackFunName);
    }


    /*
   Function:WCBHandler_DeleteFiles
   Description:删除文件（网页）
    */
    private void WCBHandler_DeleteFiles(int pAction, String pCallbackFunName, JSONObject pJsonObject){
        try
        {
            //读取数据
            String id = pJsonObject.getString("id");
            String fn = pJsonObject.getString("fn");
            int usertype = appContext.getCurrentUser().get_usertype();
            int contentid = appContext.getMyAppGlobal().getAcContentID();
            MyResult myr=new MyResult();
            try{
                String s_dir= MyUtils.getAContentFileDir(appContext.getMyAppGlobal().getMyActivityID(), appContext.getCurrentUser().getID(), usertype, contentid);
                String s_local=s_dir+"/"+fn;
                File baseDir = new File(s_dir).getCanonicalFile();
                File file =new File(s_local).getCanonicalFile();
                if(!file.getPath().startsWith(baseDir.getPath()+File.separator)){
                    throw new IllegalArgumentException("Invalid file name: "+fn);
                }
                if(file.exists()){
                    file.delete();
                }
                myr.setResultCode(0);
            }catch(Exception e){
                //构造错误消息
                myr.setResultCode(3);
            }
            //构造返回json
            String s_json="{\"id\" : \""+id+"\"}";
            //回调函数
            WCBHandlerCallback(pAction, myr.getResultCode(), myr.getResultMessage(), s_json, pCallbackFunName);
        }catch(Exception e) {
            //构造错误消息
            int resultcode=2;
            String resultmessage;
            if(appContext.getLanguage().equals("en")){
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError_en);
            }else{
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError);
            }
            WCBHandlerCallback(pAction,resultcode,resultmessage,"",pCallbackFunName);
        }
    }
/*
    Function:WCBHandler_CheckAContent
    Description:检查作业信息（网页）
 */
    private void WCBHandler_CheckAContent(int pAction, String pCallbackFunName, JSONObject pJsonObject){
        try
        {
            String resultmessage;
            //读取数据
            final int activity_id = pJsonObject.getInt("activity_id");
            final String user_id = pJsonObject.getString("user_id");
            pJsonObject.getInt("assignment_id");
            final int file_maxsize = pJsonObject.getInt("file_maxsize");
            final int draw_maxsize = pJsonObject.getInt("draw_maxsize");
            //最大值读取
            String s_file_maxsize=String.valueOf(file_maxsize/(1024*1024))+"M";
            String s_draw_maxsize=String.valueOf(draw_maxsize/(1024*1024))+"M";
            //检查上传文件
            int i_filessize=appContext.getAContentFilesSize(activity_id,user_id);
            if(i_filessize>=file_maxsize){
                if(appContext.getLanguage().equals("en")){
                    resultmessage=MessageFormat.format(getResources().getString(R.string.T_Error_Message_AContentFilesTooLarge_en),s_file_maxsize);
                }else {
                    resultmessage=MessageFormat.format(getResources().getString(R.string.T_Error_Message_AContentFilesTooLarge),s_file_maxsize);
                }
                //回调网页
                WCBHandlerCallback(pAction, 3, resultmessage, "", pCallbackFunName);
            }else{
                //检查上传图片
                int i_drawsize=appContext.getAContentDrawSize(activity_id,user_id);
                if(i_drawsize>=draw_maxsize){
                    if(appContext.getLanguage().equals("en")){
                        resultmessage=MessageFormat.format(getResources().getString(R.string.T_Error_Message_AContentDrawTooLarge_en),s_draw_maxsize);
                    }else {
                        resultmessage=MessageFormat.format(getResources().getString(R.string.T_Error_Message_AContentDrawTooLarge),s_draw_maxsize);
                    }
                    //回调网页
                    WCBHandlerCallback(pAction, 4, resultmessage, "", pCallbackFunName);
                }else{
                    //回调网页
                    WCBHandlerCallback(pAction, 0 , "", "", pCallbackFunName);
                }
            }
        }catch(Exception e) {
            //构造错误消息
            int resultcode=2;
            String resultmessage;
            if(appContext.getLanguage().equals("en")){
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError_en);
            }else{
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError);
            }
            WCBHandlerCallback(pAction,resultcode,resultmessage,"",pCallbackFunName);
        }
    }
    /*
Function:WCBHandler_UploadAContentFiles
Description:上传作业文件（上传）
 */
    private void WCBHandler_UploadAContentFiles(int pAction, String pCallbackFunName, JSONObject pJsonObject){
        System.out.println("WCBHandler_UploadAContentFiles===========:"+pJsonObject);
        //获取AC信息
        final int acontent_id = appContext.getMyAppGlobal().getAcContentID();
        final int activity_id = appContext.getMyAppGlobal().getMyActivityID();
        final String user_id = appContext.getCurrentUser().getID();
        final int usertype =appContext.getCurrentUser().get_usertype();
        //生成文件列表
        ArrayList<MyFile> arr_files=appContext.getAContentFileList(acontent_id,activity_id,user_id,usertype);
        //检查列表
        if(arr_files!=null&&arr_files.size()>0){
            //构造上传接口url
            String s_upurl= "http://server.example/app/index.php/Activities/upload_zipfile";
            //建立上传类
            mful = new HttpMultipartPost(HomeActivity.this,appContext.getCurrentUser().getBase64Info(),s_upurl);
            mful.setMylan(language);
            mful.setFileList(arr_files);
            mful.setAContentID(acontent_id);
            mful.setUserID(user_id);
            mful.setToken(appContext.getCurrentUser().getCD_EsmartToken());
            mful.setMyUserAgen(appContext.getUserAgent());
            final int f_action=pAction;
            final String f_callbackfunname=pCallbackFunName;
            mful.setThisListener(new HttpMultipartPost.ThisListener() {
                @Override
                public void sendFileFailed(HttpMultipartPost pHttpMultipartPost) {
                    int resultcode=3;
                    String resultmessage="";
                    //生成回调返回
                    WCBHandlerCallback(f_action,resultcode,resultmessage,"",f_callbackfunname);
                }

                @Override
                public void sendFileComplete(HttpMultipartPost pHttpMultipartPost) {
                    //生成回调返回
                    WCBHandlerCallback(f_action,0,"","",f_callbackfunname);
                }

            });
            mful.execute();
            //设置进度条提示
            try {
                mful.setTitle(appContext.getLanguage().equals("en")?R.string.T_Upload_en:R.string.T_Upload);
                if(pJsonObject.getInt("if_stop") == 1) {
                    mful.setMessage(appContext.getLanguage().equals("en") ? R.string.student_pause_autosave_hint_en : R.string.student_pause_autosave_hint);
                }else if(pJsonObject.getInt("if_submit") == 0) {
                    mful.setMessage(appContext.getLanguage().equals("en")? R.string.progressbar_content2_en:R.string.progressbar_content2);
                }else if(pJsonObject.getInt("if_enforce") == 0) {
                    mful.setMessage(appContext.getLanguage().equals("en")?R.string.student_submit_hint_en:R.string.student_submit_hint);
                }else {
                    mful.setMessage(appContext.getLanguage().equals("en")?R.string.student_auto_submit_hint_en:R.string.student_auto_submit_hint);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            //生成回调返回
            WCBHandlerCallback(pAction,0,"","",pCallbackFunName);
        }
    }
    /*
Function:WCBHandler_UploadAContent
Description:上传作业主信息（上传）
 */
    private void WCBHandler_UploadAContent(int pAction, String pCallbackFunName, JSONObject pJsonObject){
        try
        {
            //获取Ac信息
            appContext.getMyAppGlobal().getMyActivityID();
            final String user_id = appContext.getCurrentUser().getID();
            appContext.getMyAppGlobal().getAcAssignmentID();
            final int acontent_id = appContext.getMyAppGlobal().getAcContentID();
            final int mytype=pJsonObject.getInt("type");
            if(!appContext.ISNetworkConnected()){
                //非网络提示
                if(appContext.getLanguage().equals("en")){
                    WCBHandlerCallback(pAction,3,getResources().getString(R.string.network_not_connected_en),"",pCallbackFunName);
                }else {
                    WCBHandlerCallback(pAction,3,getResources().getString(R.string.network_not_connected),"",pCallbackFunName);
                }
            }else {
                HideAllKeyboard();
                //弹出提示
                if(appContext.getLanguage().equals("en")){
                    progressDialog = ProgressDialog.show(this, "",
                            getResources().getString(R.string.loading_connectserver_en), true, false);
                }else {
                    progressDialog = ProgressDialog.show(this, "",
                            getResources().getString(R.string.loading_connectserver), true, false);
                }
                //定义handler
                final int f_action=pAction;
                final String f_callbackfunname=pCallbackFunName;
                final String f_user_id = user_id;
                final String f_token = appContext.getCurrentUser().getCD_EsmartToken();
                final int f_acontent_id = acontent_id;
                final int f_type = mytype;
                final Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        if (progressDialog != null
                                ) {
                            progressDialog.dismiss();
                        }
                        MyResult result = (MyResult) msg.obj;
                        //生成回调返回
                        WCBHandlerCallback(f_action,result.getResultCode(),result.getResultMessage(),"",f_callbackfunname);
                    }
                };
                //建立线程
                new Thread() {
                    public void run() {
                        Message msg = new Message();
                        try {
                            System.out.println("acontent_id:"+f_acontent_id);
                            AContent myac=DBHelperUtils.getAContent(AppContext.DB_HELPER,f_acontent_id);
                            System.out.println("activity_id:"+myac.getID());
                            MyResult result = appContext.apiUploadAContent(myac.getID(),myac.getContent(),f_type,f_user_id,f_token);
                            msg.obj=result;
                            //成功
                        } catch (Exception e) {
                            // 失败
                            MyResult result=new MyResult();
                            result.setResultCode(4);
                            result.setResultMessage(e.toString());
                            msg.obj=result;
                        }
                        handler.sendMessage(msg);
                    }
                }.start();
            }
        }catch(Exception e) {
            //构造错误消息
            int resultcode=2;
            String resultmessage;
            if(appContext.getLanguage().equals("en")){
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError_en);
            }else{
                resultmessage=getResources().getString(R.string.T_Error_Message_JsonContentError);
            }
            WCBHandlerCallback(pAction,resultcode,resultmessage,"",pCallbackFunName);
        }
    }
}
