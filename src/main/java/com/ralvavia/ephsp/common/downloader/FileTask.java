/*
 * Runs jobs that save an input stream into FileCache on background threads, at most three at a
 * time. SaveFile queues a FileLoader in the static TaskPool and calls Execute, which moves queued
 * loaders into free CurLoaders slots and starts a thread for each. When a loader finishes, it
 * calls TaskFinish to clear its slot and then calls Execute again, so queued jobs drain without
 * any outside trigger. A queued job whose FileUrl matches a running one is held back until that
 * one finishes. TaskPool and CurLoaders are changed only inside the synchronized static methods.
 */
package com.ralvavia.ephsp.common.downloader;

import android.util.Log;

import com.ralvavia.ephsp.common.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;

public class FileTask {
	private static final  String TAG = "FileTask";
 
	  private static final int MaxThreads = 3;

	  private static ArrayList<FileLoader> TaskPool= new ArrayList<FileLoader>();
	  /**
	   * One slot per running loader, where null means free; the array length caps the number of
	   * concurrent threads.
	   */
	  private static FileLoader[] CurLoaders = new FileLoader[MaxThreads];
	  private static FileCache MyFileCache = null;
	  
	  public static FileTask getInstance() {
	        if (singleton == null) {
	          singleton = new FileTask();
	        }
	        return singleton;
	      }
	  private static FileTask singleton = null;
	  public FileTask()
	  {
		MyFileCache = FileCache.getInstance();
	  }
	  
	  private synchronized static void AddTask(FileLoader pFileLoader)
	  {
		  TaskPool.add(pFileLoader);
	  }
	  /**
	   * Matches by identity, so the slot is cleared only if this exact loader holds it; otherwise
	   * a warning is logged.
	   */
	  private synchronized static void TaskFinish(FileLoader pFileLoader)
	  {
		  int p;
		  for(p = 0; p<CurLoaders.length;p++)
		  {
			  if(pFileLoader==CurLoaders[p])
			  {
				  CurLoaders[p]=null;
				  break;
			  }
		  }
		  if(p>=CurLoaders.length)
		  {
			  Log.w(TAG,"the finish task not in currently");
		  }
	  }
	  
	  /**
	   * For each empty slot, this takes the first pooled loader whose URL is not running, and it
	   * counts loaders placed earlier in the same pass. Example: with slots [A(url1), null, null]
	   * and pool [B(url1), C(url2)], slot 1 skips B and takes C, and slot 2 finds only B, which
	   * still clashes, so B waits. Returns true if at least one loader started.
	   */
	  private synchronized static boolean Execute()
	  {
		  boolean isFound=false;
		  int p,ct,si;
		  FileLoader t;
	  		if(TaskPool.size()!=0){
	  		for(ct=0;ct<CurLoaders.length;ct++){
	  			if(CurLoaders[ct]==null){
	  				//找到空间执行任务
	  				for(p=0;p<TaskPool.size();p++){
	  					t=TaskPool.get(p);
	  					//查看是否有同名任务
	  					si=-1;
	  					for(int i=0;i<CurLoaders.length;i++){
	  						if(CurLoaders[i]!=null){
	  							if(t.getMyTaskInfo().FileUrl.equals(CurLoaders[i].getMyTaskInfo().FileUrl)){
	  								si=i;
	  								break;
	  							}
	  						}
	  					}
	  					if(si<0){
	  						CurLoaders[ct]=t;
		  					// Removing the loader before starting its thread keeps p valid, and
		  					// the break moves on to the next slot.
		  					TaskPool.remove(p);
		  					isFound=true;
	  						new Thread(t).start();
	  						break;
	  					}
	  					else{
	  						Log.v(TAG,"有雷同任务："+ t.getMyTaskInfo().FileUrl);
	  					}
	  				}
	  			}
	  		}
	  		}
			return isFound;
	  }
	  

	  /**
	   * Blank URLs are ignored, and the method always returns null, so completion is reported only
	   * through FileLoaded.
	   */
	  public String SaveFile(final int pDType,String pFileUrl,final int pActivityID,final InputStream pInputStream,AsyncFileDownloader.AsyncFileDownloaderCallback pFileCacheCallback)
	  {
		  if(!StringUtils.isEmpty(pFileUrl))
		  {
			  AddTask(new FileLoader(pDType,pFileUrl,pActivityID,pInputStream,pFileCacheCallback));
			  Execute();
		  }
		  return null;	  
	  }
	  public class TaskInfo{ 
		  public int DType;
		  public int ActivityID=0;
		  public String FileUrl;
		  public String Key;
		  public InputStream MyInputStream;
		  public AsyncFileDownloader.AsyncFileDownloaderCallback MyFileCacheCallback;

		  public TaskInfo(final int pDType,String pFileUrl,final int pActivityID,final InputStream pInputStream,AsyncFileDownloader.AsyncFileDownloaderCallback pCB){
			  DType = pDType;
			  FileUrl = pFileUrl;
			  ActivityID=pActivityID;
			  MyInputStream = pInputStream;
			  MyFileCacheCallback = pCB;
		     }
		  }
		  private class FileLoader implements Runnable{
			  private TaskInfo MyTaskInfo;
				public TaskInfo getMyTaskInfo() {
					return MyTaskInfo;
				}
				public void setMyTaskInfo(TaskInfo myTaskInfo) {
					MyTaskInfo = myTaskInfo;
				}
				public FileLoader(final int pDType,final String pFileUrl,final int pActivityID,final InputStream pInputStream,AsyncFileDownloader.AsyncFileDownloaderCallback pCB)
				{
					MyTaskInfo = new TaskInfo(pDType,pFileUrl,pActivityID,pInputStream,pCB);
				}
               /**
                * The save and the callback happen only when a stream was given, but the slot
                * release and re-dispatch run either way, in that order, so Execute can reuse this
                * slot.
                */
               public void run() {
            	  MyFileCache = FileCache.getInstance();
            	  
	               if(MyTaskInfo.MyInputStream!=null)
	  			   {
            		   MyFileCache.SaveFileInputStreamToSD(MyTaskInfo.DType,MyTaskInfo.FileUrl,MyTaskInfo.MyInputStream);
	  				    MyTaskInfo.MyFileCacheCallback.FileLoaded(MyTaskInfo.DType,MyTaskInfo.FileUrl,MyTaskInfo.ActivityID);
	  			   }
	  			
	  			TaskFinish(this);
	  			Execute();
           }
         }
 
	  

}
