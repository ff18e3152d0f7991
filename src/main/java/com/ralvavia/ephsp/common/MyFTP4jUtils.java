/*
 * Runs one FTP download or upload of a list of files on a background thread with the ftp4j client,
 * showing a horizontal progress dialog that cannot be cancelled and reporting the outcome to a
 * ThisListener. onPreExecute creates the dialog and a new FTPClient, so all setters must be called
 * before execute(). doInBackground connects, logs in, enters the answer directory and transfers
 * according to PassType. It returns a status word that onPostExecute maps to one listener method.
 * The transfer listener and the up/down methods share the byte counters that drive the progress
 * value.
 */
package com.ralvavia.ephsp.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvavia.ephsp.AppConfig;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;

/**
 * FTP工具类
 *
 */
public class MyFTP4jUtils  extends AsyncTask<String, Integer, String> {
		/**
		 * True from onPreExecute until onPostExecute or onCancelled; getISTrasferring reports it.
		 */
		private boolean ISTransfer=false;
		private Context MyContext;
		private ProgressDialog MyPD;
		public ThisListener MyThisListener;
		private FTPClient ftpClient = null;
		/**
		 * allsize, step, process and localreadbytes are fields shared by uploadFile, downFile and
		 * the transfer listener, and nothing resets them, so they accumulate over the instance's
		 * single run.
		 */
		private long allsize=0;
        private long step = 0;// 文件的步长  
        private long process = 0;// 记录进度  
        private long localreadbytes = 0L;// 总共读取的文件大小	
    	
        /**
    	 * 传输类型
    	 */
    	private int PassType=1;//1下载 2上传
    	public int getPassType() {
    		return (PassType);
    	}
    	public void setPassType(int pValue) {
    		PassType = pValue;
    	}
					
		private String FtpIP="";
		public String getFtpIP() {
			return FtpIP;
		}
		public void setFtpIP(String ftpIP) {
			FtpIP = ftpIP;
		}
		private int FtpPort=21;
		public int getFtpPort() {
			return FtpPort;
		}
		public void setFtpPort(int ftpPort) {
			FtpPort = ftpPort;
		}
		private String FtpAccount="";
		public String getFtpAccount() {
			return FtpAccount;
		}
		public void setFtpAccount(String ftpAccount) {
			FtpAccount = ftpAccount;
		}
		private String FtpPassword="";
		public String getFtpPassword() {
			return FtpPassword;
		}
		public void setFtpPassword(String ftpPassword) {
			FtpPassword = ftpPassword;
		}
		
		private String FtpDir="";
		public String getFtpDir() {
			return FtpDir;
		}
		public void setFtpDir(String ftpDir) {
			FtpDir = ftpDir;
		}
		
		/**
		 * Files to transfer. Uploads send each existing file under its own name, and downloads
		 * fetch the remote file of the same name into each File's path.
		 */
		private ArrayList<File> MyActivityAnswerFiles=new ArrayList<File>();
		public ArrayList<File> getMyActivityAnswerFiles() {
			return MyActivityAnswerFiles;
		}
		public void setMyActivityAnswerFiles(ArrayList<File> myActivityAnswerFiles) {
			MyActivityAnswerFiles = myActivityAnswerFiles;
		}
		
		FTPDataTransferListener listener= new FTPDataTransferListener(){
			
			@Override
			public void aborted() {						
				
			}
			
			/**
			 * 数据传输完成
			 */
			@Override
			public void completed() {
			}
			
			@Override
			public void failed() {						
				
			}

			@Override
			public void started() {	
		}

			@Override
			public void transferred(int length) {
				// Progress is bytes so far divided by step, published only when that integer
				// changes. With 5000 bytes in total, step is 50, so 1200 bytes read reports 24.
				localreadbytes += length;
				if(localreadbytes / step != process){
					process = localreadbytes / step;
					System.out.println("文件进度:"+process+"%," + localreadbytes / 1024 + " KB");
					publishProgress((int) process);
				}
			}
		};
		
		public void setThisListener(ThisListener pListener) {
			MyThisListener = pListener;
		}
		public final ThisListener getThisListener() {
			return MyThisListener;
		}
		
		public MyFTP4jUtils(Context pContext){
			MyContext=pContext;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result=null;
			if(connectServer()){
				if(loginService()){
					//登录成功
					if(PassType==1) {result=downFile()?"complete":"failed";}
					// If PassType is neither 1 nor 2, result stays null and onPostExecute calls no
					// listener method.
					if(PassType==2) {result=uploadFile()?"complete":"failed";}
				}else{
					result="login";
				}
				// Disconnects whether login and transfer succeeded or not, and ignores errors
				// while closing.
				try{ftpClient.disconnect(true);}catch(Exception e){}
			}else{
				result="connect";
			}
			return result;
		}
		@Override
		protected void onPreExecute() {
			MyPD=new ProgressDialog(MyContext);
			MyPD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);		
			if(PassType==1) {
				// When lan.name is "en", the English messages are used; any other value selects
				// the Chinese ones.
				if(AppConfig.getAppConfig(MyContext).get("lan.name").equals("en")){
					MyPD.setMessage("Downloading...");	
				}else{
					MyPD.setMessage("正在下載文件...");	
				}
			}else {
				if(AppConfig.getAppConfig(MyContext).get("lan.name").equals("en")){
					MyPD.setMessage("Uploading...");
				}else{
					MyPD.setMessage("正在上傳文件...");
				}
			}
			MyPD.setCancelable(false);	
	        MyPD.show();
			//创建FTPClient对象，也可以使用继承FTPClient对象的子类来创建	
	        ftpClient =  new FTPClient();
	        ISTransfer=true;
		}
	
		  @Override    
		  protected void onProgressUpdate(Integer... progress) 
		  {    
			  MyPD.setProgress(progress[0]);
		  }    
		  
		  @Override  
	      protected void onPostExecute(String result) {  
			  MyPD.dismiss();
			  // Each status word from doInBackground triggers exactly one listener method, after
			  // the dialog has been dismissed.
			  if(MyThisListener!=null&&"complete".equals(result))MyThisListener.transferComplete(this);
			  if(MyThisListener!=null&&"failed".equals(result))MyThisListener.transferFailed(this);
			  if(MyThisListener!=null&&"login".equals(result))MyThisListener.loginServerFailed(this);
			  if(MyThisListener!=null&&"connect".equals(result))MyThisListener.connectServerFailed(this);
			  ISTransfer=false;
	      }
		  
		  @Override
		  protected void onCancelled() {				
				MyPD.dismiss();
				ISTransfer=false;				
		 }
		
		private boolean connectServer(){
			boolean temp=false;			
			try{
				// A port of zero or less falls back to the client's default port.
				if (FtpPort > 0) {
					ftpClient.connect(FtpIP, FtpPort);
				} else {
					ftpClient.connect(FtpIP);
				}
				temp=true;
			}catch(Exception e){
				if(ftpClient.isConnected()){
					try{
						ftpClient.disconnect(false);
					}catch(Exception eee){}						
				}
			}
			return temp;
		}
		
		private boolean loginService(){
			boolean temp=false;			
			// Line breaks are stripped from the credentials before login. "\r\n" is removed first
			// so that removing "\n" does not leave a stray "\r" behind.
			FtpAccount=FtpAccount.replace("\r\n","");
			FtpAccount=FtpAccount.replace("\n","");
			FtpPassword=FtpPassword.replace("\r\n","");
			FtpPassword=FtpPassword.replace("\n","");
			try {
				ftpClient.login(FtpAccount, FtpPassword);				
				// Login counts as successful only if the answer directory can also be entered, and
				// all later file names are relative to it.
				ftpClient.changeDirectory("answer");
				temp=true;
			} catch (Exception e) {				
			}
			return temp;
		}
						
		private boolean uploadFile(){
			boolean temp=false;
			try {
				for(int i=0;i<MyActivityAnswerFiles.size();i++){
					allsize+=MyActivityAnswerFiles.get(i).length();
				}
				// 步长至少为1，避免小文件时除以零
				step = Math.max(allsize/100, 1);
				for(int i=0;i<MyActivityAnswerFiles.size();i++){
					File myfile=MyActivityAnswerFiles.get(i);
					if(myfile.exists()){				
						// Missing local files are skipped without failing the upload.
						ftpClient.upload(myfile,listener);									 
					}
				}
				temp=true;
			} catch (Exception e) {				
				String s_e = e.toString();
				Log.w("ftp error" , s_e);	
			}
			return temp;
		}		
	
		private boolean downFile(){
			boolean temp=false;	
			try {
				for(int i=0;i<MyActivityAnswerFiles.size();i++){
					// The server is asked for every remote size before any download starts. A size
					// query that throws fails the whole download.
					allsize+=ftpClient.fileSize(MyActivityAnswerFiles.get(i).getName());
				}
				// 步长至少为1，避免小文件时除以零
				step = Math.max(allsize/100, 1);
				for(int i=0;i<MyActivityAnswerFiles.size();i++){
					File myfile=MyActivityAnswerFiles.get(i);
					ftpClient.download(myfile.getName(),myfile,listener);
				}
				temp=true;
			} catch (Exception e) {				
				Log.w("ftp error" , e.toString());	
			}
			return temp;
		}
		
		public interface ThisListener extends EventListener{
			public void connectServerFailed(MyFTP4jUtils pFTPUtils);
			public void loginServerFailed(MyFTP4jUtils pFTPUtils);
			public void transferComplete(MyFTP4jUtils pFTPUtils);
			public void transferFailed(MyFTP4jUtils pFTPUtils);
		}
		
		public boolean getISTrasferring(){
			return ISTransfer;
		}
}
