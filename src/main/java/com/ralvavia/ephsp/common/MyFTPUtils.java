/*
 * Runs one FTP download or upload of a list of files on a background thread with the Apache
 * Commons Net client, copying each file through streams and reporting progress to a progress
 * dialog that cannot be cancelled. onPreExecute builds the dialog and a client with a 10-second
 * connect timeout, a 1024-byte buffer and UTF-8 control encoding, so the setters must be called
 * before execute(). doInBackground connects, checks the reply code, logs in, switches to binary
 * passive mode and transfers every file under FtpDir. The status words complete, failed, login and
 * connect reach onPostExecute, which calls the matching ThisListener method.
 */
package com.ralvavia.ephsp.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvavia.ephsp.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP工具类
 *
 */
public class MyFTPUtils  extends AsyncTask<String, Integer, String> {
		/**
		 * Set in onPreExecute and cleared in onPostExecute or onCancelled; getISTrasferring
		 * reports it.
		 */
		private boolean ISTransfer=false;
		private Context MyContext;
		private ProgressDialog MyPD;
		public ThisListener MyThisListener;
		private FTPClient ftpClient = null;
	
    	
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
		
		/**
		 * Remote directory put in front of every path as FtpDir + "/" + name, so answer and a.jpg
		 * give answer/a.jpg.
		 */
		private String FtpDir="";
		public String getFtpDir() {
			return FtpDir;
		}
		public void setFtpDir(String ftpDir) {
			FtpDir = ftpDir;
		}
		
		private ArrayList<File> MyActivityAnswerFiles=new ArrayList<File>();
		public ArrayList<File> getMyActivityAnswerFiles() {
			return MyActivityAnswerFiles;
		}
		public void setMyActivityAnswerFiles(ArrayList<File> myActivityAnswerFiles) {
			MyActivityAnswerFiles = myActivityAnswerFiles;
		}
		
		public void setThisListener(ThisListener pListener) {
			MyThisListener = pListener;
		}
		public final ThisListener getThisListener() {
			return MyThisListener;
		}
		
		public MyFTPUtils(Context pContext){
			MyContext=pContext;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result=null;
			if(connectServer()){
				if(loginService()){
					//登录成功
					if(PassType==1) {result=downFile()?"complete":"failed";}
					// Any PassType other than 1 or 2 leaves result null, so no listener method is
					// called.
					if(PassType==2) {result=uploadFile()?"complete":"failed";}
				}else{
					result="login";
				}
				// Every attempt that got connected is disconnected afterwards, including failed
				// logins.
				try{ftpClient.disconnect();}catch(IOException e){}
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
	        //设置连接超时时间为10秒，必须放在连接FTP服务器之前去做设置
	        ftpClient.setConnectTimeout(10 * 1000);	 
	        // 设置传输使用的buffer
	        ftpClient.setBufferSize(1024);
	        // The UTF-8 control encoding makes file names in FTP commands go out as UTF-8, so
	        // names that are not ASCII keep their form.
	        ftpClient.setControlEncoding("UTF-8");	  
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
				 if(FtpPort>0){
			            //连接ftp服务器
					 ftpClient.connect(FtpIP, FtpPort);
				 }else{
					 ftpClient.connect(FtpIP);
				 }
				 // 检查连接的返回码是否表示成功
				 int reply = ftpClient.getReplyCode();
				 // The socket can connect while the server still refuses service, so only a
				 // positive-completion (2xx) reply counts as connected.
				 if (!FTPReply.isPositiveCompletion(reply)) {
					 //断开
					 ftpClient.disconnect();
				 }else{
				     //连接成功
					 temp=true;
				 }
			}catch(IOException e){
				if(ftpClient.isConnected()){
					try{
						ftpClient.disconnect();
					}catch(IOException eee){}						
				}
			}
			return temp;
		}
		
		private boolean loginService(){
			boolean temp=false;
			FtpAccount=FtpAccount.replace("\r\n","");
			FtpAccount=FtpAccount.replace("\n","");
			FtpPassword=FtpPassword.replace("\r\n","");
			FtpPassword=FtpPassword.replace("\n","");
			try {
				// A rejected login returns false rather than throwing, so it is handled here by
				// logging out and leaving temp false.
				if (!ftpClient.login(FtpAccount, FtpPassword)) {  
			          ftpClient.logout();       
			      } else{
			    	  //设置文件类型为二进制，否则ftp下载下来的文件会出现问题，比如mp4文件视频播放不了，txt文件乱码
					 ftpClient.setFileType(FTP.BINARY_FILE_TYPE); 
					 //被动模式，这个非常重要，否则连接ftp服务器，在上传和下载文件的时候，若返回值为425时就不能获取文件
					 //如果文件类型设置不对，上传或者下载的文件则会损坏，同时不会返回425
					 ftpClient.enterLocalPassiveMode();
					 // EPSV is used for the passive data connections even over IPv4.
					 ftpClient.setUseEPSVwithIPv4(true);
			    	  temp=true;
			      }
			} catch (FTPConnectionClosedException e) {
			}catch(IOException e){
			}
			
			return temp;
		}
						
		private boolean uploadFile(){
			boolean temp=false;
			// 总共读取的文件大小	
			long localreadbytes = 0L;
			//文件的步长  
			long step = 0;
			// 记录进度  
			long process = 0;			
			try {	
				// The counters are locals, so this upload's progress starts from zero and is
				// published only when bytes read divided by step changes.
				long allsize=0L;
				for(int i=0;i<MyActivityAnswerFiles.size();i++){
					allsize+=MyActivityAnswerFiles.get(i).length();
				}
				 // 步长至少为1，避免小文件时除以零
				 step = Math.max(allsize/100, 1);
				for(int i=0;i<MyActivityAnswerFiles.size();i++){
					File myfile=MyActivityAnswerFiles.get(i);
					String LocalFileName=FileUtils.getFileName(myfile.getPath());								
					RandomAccessFile raf = new RandomAccessFile(myfile, "r");
					// Each file is stored under FtpDir plus the name that FileUtils.getFileName
					// gives for the local path.
					OutputStream out = ftpClient.storeFileStream(FtpDir+"/"+LocalFileName);
					byte[] bytes = new byte[1024];
					int c;
					long  beginTime = new Date().getTime() ;				
					while ((c = raf.read(bytes)) > 0){
						out.write(bytes, 0, c);		
						localreadbytes += c;
						// Worked example: 20000 bytes in total gives step 200, so 25 is published
						// once 5000 bytes have been written.
						if(localreadbytes / step != process){
							process = localreadbytes / step;
							publishProgress((int) process);
						}
						long  passtime = new Date().getTime();
						if(passtime-beginTime>=6*1000){
							beginTime=passtime;
						}
					} 	
					out.flush();
					raf.close();
					out.close();
					// After the store stream closes, completePendingCommand reads the server's
					// final reply for this file, which must happen before the next file's command
					// is sent.
					ftpClient.sendNoOp();
					ftpClient.completePendingCommand();					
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
			// 总共读取的文件大小	
			long localreadbytes = 0L;
			// 记录进度  
			long process = 0;			
			try {	
				long allsize=0L;
				for(int i=0;i<MyActivityAnswerFiles.size();i++){
					// The SIZE reply is trimmed and parsed as a long. A missing reply or text that
					// is not a number throws, which fails the whole download before any file is
					// written.
					allsize+=Long.parseLong(ftpClient.getSize(FtpDir+"/"+MyActivityAnswerFiles.get(i).getName()).trim());
				}
				// 步长至少为1，避免小文件时除以零
				long step = Math.max(allsize/100, 1);
				for(int i=0;i<MyActivityAnswerFiles.size();i++){
					File myfile=MyActivityAnswerFiles.get(i);
					// An existing local file is overwritten, and both streams are closed before
					// completePendingCommand confirms the transfer.
					InputStream in = ftpClient.retrieveFileStream(FtpDir+"/"+myfile.getName());
					OutputStream out = new FileOutputStream(myfile);
					byte[] bytes = new byte[1024];
					int c;
					// read returns -1 at end of stream, which ends the copy loop.
					while ((c = in.read(bytes)) > 0){
						out.write(bytes, 0, c);		
						localreadbytes += c;
						if(localreadbytes / step != process){
							process = localreadbytes / step;
							publishProgress((int) process);
						}
					}
					out.close();
					in.close();
					ftpClient.completePendingCommand();					
				}
				temp=true;
			} catch (Exception e) {				
				Log.w("ftp error" , e.toString());	
			}
			return temp;
		}
		
		public interface ThisListener extends EventListener{
			public void connectServerFailed(MyFTPUtils pFTPUtils);
			public void loginServerFailed(MyFTPUtils pFTPUtils);
			public void transferComplete(MyFTPUtils pFTPUtils);
			public void transferFailed(MyFTPUtils pFTPUtils);
		}
		
		public boolean getISTrasferring(){
			return ISTransfer;
		}
}
