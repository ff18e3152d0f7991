/*
 * Runs one capture-or-pick round trip for the answer mode stored in the app's shared SysRec
 * record, and hands the outcome back through that record. onCreate calls sysRec, which starts a
 * gallery or audio chooser, the camera, the video recorder or the ZXing scanner. onActivityResult
 * then writes status 0 with answer and file path on success, or status 1 with both cleared, and
 * finishes. Picked files go through getMediaFileHandler, which resolves the content URI to a disk
 * path, checks its type and copies it into the content directory under a generated name.
 * checkImageSize shrinks images above maxfilesize in place.
 */
package com.ralvavia.ephsp.view;

import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.common.FileUtils;
import com.ralvavia.ephsp.common.MediaFileUtils;
import com.ralvavia.ephsp.common.MyUtils;
import com.ralvavia.ephsp.common.StringUtils;
import com.ralvavia.ephsp.common.UIHelper;
import com.google.zxing.client.android.CaptureActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SysRecActivity extends BaseActivity {
	
	/**
	 * Size limit of 1048576 bytes. It is the size above which checkImageSize recompresses an
	 * image, and the byte target of the quality loops in compressImage and comp.
	 */
	long maxfilesize = 1024*1024;   //单位byte  1M

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * RC_TAKE_VIDEO shares the result path of RC_GET_VEDIO, because both results are handled by
	 * getMediaFileHandler with mode 5.
	 */
	private final static int RC_CAPTURE_IMAGE = 1;
	private static final int RC_TAKE_VIDEO = 2;
	
	private static final int ZXING_SCAN = 3;
	
	public static final int  RC_GET_IMAGE = 4;
	public static final int  RC_GET_VEDIO = 5;
	public static final int  RC_GET_AUDIO = 6;
	
	/**
	 * UI language from appContext. Only the exact value "en" selects the English chooser titles
	 * and toasts; any other value selects the Chinese texts.
	 */
	private String language;
	
	private Button btn_test;   //测试

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View view = View.inflate(this, R.layout.al_sysrec, null);
		setContentView(view);
		
		// Read before sysRec runs, because sysRec picks its chooser titles from it.
		language = appContext.getLanguage();
		
		// initView must run before initListener, which attaches the click handler to the button
		// that initView looks up.
		initView();
		initValue();
		initListener();
		
		// Launches the external activity at once, chosen by the record's answer mode.
		sysRec();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request-code checks below are independent ifs, each matching one code. The finish at
		// the end closes this activity for every result, including codes that none of them match.
		super.onActivityResult(requestCode, resultCode, data);
		
		System.out.println("============requestCode=======:"+requestCode);
		System.out.println("============resultCode=======:"+resultCode);
		
		// For the camera, answer and file path were already set in sysRec before launch, so
		// success only needs to shrink the written file and mark the record done.
		if (requestCode == RC_CAPTURE_IMAGE){
		   if(resultCode == RESULT_OK){
  			   checkImageSize(appContext.getMyAppGlobal().getMySysRec().getFilePath());	   
			   appContext.getMyAppGlobal().getMySysRec().setMyStat(0);   //执行完毕
		   }
		   else{
			   appContext.getMyAppGlobal().getMySysRec().setMyStat(1);		
			   appContext.getMyAppGlobal().getMySysRec().setAnswer("");
			   appContext.getMyAppGlobal().getMySysRec().setFilePath("");
		   }
		}
		// data is read only when resultCode is RESULT_OK. A null or empty scan string counts as a
		// failure, the same way as a cancelled scan.
		if (requestCode == ZXING_SCAN){       //处理二维码
			if(resultCode == RESULT_OK){		
				String zxingresult = data.getStringExtra("SCAN_RESULT");
				if(!StringUtils.isEmptyWithNull(zxingresult)){
					appContext.getMyAppGlobal().getMySysRec().setMyStat(0);   //执行完毕
					appContext.getMyAppGlobal().getMySysRec().setAnswer(zxingresult);
					appContext.getMyAppGlobal().getMySysRec().setFilePath("");
				}
				else{
					appContext.getMyAppGlobal().getMySysRec().setMyStat(1);	
					appContext.getMyAppGlobal().getMySysRec().setAnswer("");
					appContext.getMyAppGlobal().getMySysRec().setFilePath("");
				}
		   }
		   else{
			   appContext.getMyAppGlobal().getMySysRec().setMyStat(1);	
			   appContext.getMyAppGlobal().getMySysRec().setAnswer("");
			   appContext.getMyAppGlobal().getMySysRec().setFilePath("");
		   }	
		}
		// Gallery pick: mode 4 makes getMediaFileHandler require an image file and shrink it after
		// copying.
		if (requestCode == RC_GET_IMAGE){     //处理多媒体读取
			if(resultCode == RESULT_OK){		
				getMediaFileHandler(data,4);
		   }
		   else{
			   appContext.getMyAppGlobal().getMySysRec().setMyStat(1);	
			   appContext.getMyAppGlobal().getMySysRec().setAnswer("");
			   appContext.getMyAppGlobal().getMySysRec().setFilePath("");
		   }	
		}
		// Mode 5 covers both a picked video and one just recorded with ACTION_VIDEO_CAPTURE.
		// sysRec gives the recorder no output file, so the result is resolved from the URI
		// returned in data.
		if (requestCode == RC_GET_VEDIO || requestCode == RC_TAKE_VIDEO){     //处理视频：选取的或拍摄的
			if(resultCode == RESULT_OK){		
				getMediaFileHandler(data,5);
		   }
		   else{
			   resetMySysRec();
		   }	
		}
		if (requestCode == RC_GET_AUDIO){     //处理多媒体读取
			if(resultCode == RESULT_OK){		
				getMediaFileHandler(data,6);
		   }
		   else{
			   appContext.getMyAppGlobal().getMySysRec().setMyStat(1);	
			   appContext.getMyAppGlobal().getMySysRec().setAnswer("");
			   appContext.getMyAppGlobal().getMySysRec().setFilePath("");
		   }	
		}
		// Runs after every branch above, so one result ends this activity.
		finish();
	}
	
	private void initView() {
		btn_test = (Button) findViewById(R.id.btn_al_sysrec_test);
		
		// The button stays in the layout but is hidden, so the activity shows no usable control of
		// its own.
		btn_test.setVisibility(View.GONE);  //不可见
		
	}

	private void initValue() {

	}

	private void initListener() {
		/* 测试按钮 */
		btn_test.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				test();
			}
		});
	}
	
	/**
	 * Starts one external activity chosen by the record's answer mode: 4 image, 5 video, 6 audio,
	 * 100 QR scan; any other mode starts nothing. The yyyyMMddHHmmss pattern yields a 14-digit
	 * timestamp used in the camera file name.
	 */
	private void sysRec(){
		
		Date current = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss" );
		String s_time = sdf.format( current );
	  
	    
		switch(appContext.getMyAppGlobal().getMySysRec().getAnswerMode()){
		    case 4:{  //拍攝圖片,此時MediaRec=1; 此時就需要文件路徑 
				
		    	// IFUseMediaLibrary equal to 1 selects picking from the device library; any other
		    	// value uses the camera. On the library path, answer and path stay unset here and
		    	// are filled by getMediaFileHandler when the pick returns.
		    	if(appContext.getMyAppGlobal().getMySysRec().getIFUseMediaLibrary() == 1){  //調用多媒體庫  
					
			    	appContext.getMyAppGlobal().getMySysRec().setMediaRec(1);  //有多媒體文件
			    	Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					if(language.equals("en")){                   //if 1
						startActivityForResult(Intent.createChooser(intent,"Select a picture"), RC_GET_IMAGE);
					}else
					{
						startActivityForResult(Intent.createChooser(intent,"選擇圖片"), RC_GET_IMAGE);
					}              //if 1
			    }else{  //啟動相機
			    	//格式=i_ID_時間.png
			    	String filename = "i_"+appContext.getCurrentUser().getID()+"_"+s_time+".png";
			    	// The camera writes straight to this path through EXTRA_OUTPUT. That is why
			    	// answer and path are stored before launch and read back in onActivityResult.
			    	// The name is i_, the user ID, an underscore, the timestamp and .png, placed
			    	// in the directory built from activity ID, user ID, user type and content ID.
			    	String filepath = MyUtils.getAContentFileDir(appContext.getMyAppGlobal().getMyActivityID(), appContext.getCurrentUser().getID(), appContext.getCurrentUser().get_usertype(), appContext.getMyAppGlobal().getAcContentID())
						+"/"+filename;
			    	appContext.getMyAppGlobal().getMySysRec().setAnswer(filename);
					appContext.getMyAppGlobal().getMySysRec().setFilePath(filepath);
					appContext.getMyAppGlobal().getMySysRec().setMediaRec(1);  //有多媒體文件
					Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File out = new File(filepath);
					Uri uri = Uri.fromFile(out);	//文件路徑
					System.out.println("uri:"+uri);
					imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					imageCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					startActivityForResult(imageCaptureIntent, RC_CAPTURE_IMAGE);  
			    }
			    
				
		    	}  //case 4		
				break;
		    
			

		    	
		    case 5: {             //拍攝視頻
		    	// Set before the branch, so both picked and recorded videos are flagged as having
		    	// a media file.
		    	appContext.getMyAppGlobal().getMySysRec().setMediaRec(1);  //有多媒體文件
		    	if(appContext.getMyAppGlobal().getMySysRec().getIFUseMediaLibrary() == 1){  //調用多媒體庫
		    		Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("video/*"); 
					if(language.equals("en")){                   //if 1
						startActivityForResult(Intent.createChooser(intent,"Select video"), RC_GET_VEDIO);
					}else
					{
						startActivityForResult(Intent.createChooser(intent,"選擇視頻"), RC_GET_VEDIO);
					}
		    		
		    		
		    	}
		    	else{
		    		Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
					// Recorder limits: quality 0 is the low-quality setting, 31457280 bytes is 30
					// × 1024 × 1024, and the duration limit is 60 seconds.
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 31457280L);  //byte為單位
					intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,60);
					startActivityForResult(intent, RC_TAKE_VIDEO);	
		    	}
		 	

			    }break;
			    
		    case 6: {  //選取音頻文件
		    	
		    		if(appContext.getMyAppGlobal().getMySysRec().getIFUseMediaLibrary() == 1){  //調用多媒體庫
		    			Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
			    		intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("audio/*"); 
						if(language.equals("en")){                   //if 1
							startActivityForResult(Intent.createChooser(intent,"Select Audio"), RC_GET_AUDIO);
						}else
						{
							startActivityForResult(Intent.createChooser(intent,"選擇音頻"), RC_GET_AUDIO);
						}               
		    		}
		    	
			    }break;

		    case 100:{  //QR CODE    調用二維碼識別
	    	
		    	// CaptureActivity returns the decoded text in the SCAN_RESULT extra, which
		    	// onActivityResult reads.
		    	Intent launchintent = new Intent(this,CaptureActivity.class);
		    	startActivityForResult(launchintent, ZXING_SCAN); 
		    	
		    	}break;

			}
		
		
	}

	/**
	 * Turns a picked content URI into a copy inside the content directory and records it. It
	 * queries the DATA column for a disk path, rejects empty paths and types wrong for the mode,
	 * then copies under a new i_, v_ or a_ name and shrinks images. Every failure resets the
	 * record, shows a toast in the current language and finishes.
	 */
	private void getMediaFileHandler(Intent pData,int pAnswerMode){

	   Uri uri = pData.getData();
	   System.out.println("uri:"+uri);
	   
	   String s_tf_path;
	   File ff;
	   try{
		   Cursor cursor = null;
		   // The three queries are identical, because Images.Media.DATA names the shared _data
		   // column that video and audio rows also carry. A mode other than 4, 5 or 6 leaves
		   // cursor null, and the resulting NullPointerException lands in the catch below.
		   if(pAnswerMode == 4){
			   String[] proj = { MediaStore.Images.Media.DATA };
			   CursorLoader loader = new CursorLoader(this, uri, proj, null, null, null);
			   cursor = loader.loadInBackground();
		   }
		   if(pAnswerMode == 5){
				String[] proj = { MediaStore.Images.Media.DATA };
				CursorLoader loader = new CursorLoader(this, uri, proj, null, null, null);
				cursor = loader.loadInBackground();
			}
		   if(pAnswerMode == 6){
				String[] proj = { MediaStore.Images.Media.DATA };
				CursorLoader loader = new CursorLoader(this, uri, proj, null, null, null);
				cursor = loader.loadInBackground();
			} 
      
		   // Only the first row is read. A URI with no row, or with no such column, throws and is
		   // reported by the catch as a failed pick.
		   int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		   cursor.moveToFirst();
		   s_tf_path = cursor.getString(column_index);
		   cursor.close();
		   System.out.println(s_tf_path);
		   // A null or empty path means the provider gave no local file path, and the toast tells
		   // the user to record with the camera instead.
		   if(StringUtils.isEmptyWithNull(s_tf_path)){   //不允許選擇
				resetMySysRec();  
				if (language.equals("en")) {
					UIHelper.ToastMessage(SysRecActivity.this, "Select the multimedia file fails, or the system can not support this feature, use the camera for recording.");
				} else {
					UIHelper.ToastMessage(SysRecActivity.this, "選擇多媒體文件失敗，或者系統無法支持該功能，請使用相機進行攝錄。");
				}
				finish();
				return;
		   }
		   // Type checks go by the path, through MyUtils and MediaFileUtils. The toasts name png,
		   // jpeg and jpg for images and mp4 and 3gp for video.
		   if(pAnswerMode == 4 && !MyUtils.checkIFImageFile(s_tf_path)){  //只允許選擇圖片文件 
				resetMySysRec();  
				if (language.equals("en")) {
					UIHelper.ToastMessage(SysRecActivity.this, "Please select png, jpeg, jpg image file");
				} else {
					UIHelper.ToastMessage(SysRecActivity.this, "請選擇 png, jpeg, jpg 圖片文件");
				}
				finish();
				return;
		    }
		   if(pAnswerMode == 5 && !MyUtils.checkIFVedioFile(s_tf_path)){  //只允許選擇視頻文件  
				resetMySysRec();  
				if (language.equals("en")) {
					UIHelper.ToastMessage(SysRecActivity.this, "Please choose mp4, 3gp video files");
				} else {
					UIHelper.ToastMessage(SysRecActivity.this, "請選擇  mp4, 3gp 視頻文件");
				}
				finish();
				return;
		   }
		   
		   if(pAnswerMode == 6 && !MediaFileUtils.isAudioFileType(s_tf_path)){  //只允許選擇音頻文件  
				resetMySysRec();  
				if (language.equals("en")) {
					UIHelper.ToastMessage(SysRecActivity.this, "Please select an audio file");
				} else {
					UIHelper.ToastMessage(SysRecActivity.this, "請選擇音頻文件");
				}
				finish();
				return;
		   }
		   
		   //文件轉換        
		   ff = new File(s_tf_path);
		}catch(Exception e){
			resetMySysRec();  
			if (language.equals("en")) {
				UIHelper.ToastMessage(SysRecActivity.this, "Select the multimedia file an accident, please try again.");
			} else {
				UIHelper.ToastMessage(SysRecActivity.this, "選擇多媒體文件發生意外，請重試。");
			}
			finish();
			return;
		}
	   
	   // ff is always assigned when the try completes. So this else only handles a path that the
	   // provider reported but that does not exist on disk.
	   if(ff !=null && ff.exists()){
		   
			String tf_filename = "";
			
			// A fresh timestamp is taken here, so the stored name reflects when the pick returned
			// rather than when sysRec ran.
			Date current = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss" );
			String s_time = sdf.format( current );

			
			// The new name joins a prefix (i_ image, v_ video, a_ audio), the user ID, the
			// timestamp, a dot and the value FileUtils.getFileFormat gives for the source path.
			String s_ExtName = FileUtils.getFileFormat(s_tf_path);

    	    if(pAnswerMode == 4){   //圖片
	    	       tf_filename = "i_"+appContext.getCurrentUser().getID()+"_"+s_time+"."+s_ExtName;
	    	   }		    	    
    	    if(pAnswerMode == 5){   //視頻
		    	 tf_filename = "v_"+appContext.getCurrentUser().getID()+"_"+s_time+"."+s_ExtName;
		    }
    	    
    	    if(pAnswerMode == 6){   //音頻
		    	 tf_filename = "a_"+appContext.getCurrentUser().getID()+"_"+s_time+"."+s_ExtName;
		    }
    	    
	    	String tf_filepath = MyUtils.getAContentFileDir(appContext.getMyAppGlobal().getMyActivityID(), appContext.getCurrentUser().getID(), appContext.getCurrentUser().get_usertype(), appContext.getMyAppGlobal().getAcContentID())
							+"/"+tf_filename;
		
			File tf = new File(tf_filepath);
			// createNewFile makes the target up front, so a failure to create it is reported
			// before any copying. copyfile then deletes and rewrites it because rewrite is true.
			if(!tf.exists()){
				try{
					tf.createNewFile();
				}catch(Exception e){
					resetMySysRec();  
					if (language.equals("en")) {
						UIHelper.ToastMessage(SysRecActivity.this, "Select the multimedia file an accident, please try again.");
					} else {
						UIHelper.ToastMessage(SysRecActivity.this, "選擇多媒體文件發生意外，請重試。");
					}
					finish();
					return;
				}
				
			}
			
			try{
				copyfile(ff,tf,true);
				// Only images are shrunk; video and audio copies keep their size. copyfile prints
				// its own IO errors and does not throw them, so this catch sees only other
				// exceptions.
				if(pAnswerMode == 4){
					checkImageSize(tf_filepath);
				}
				appContext.getMyAppGlobal().getMySysRec().setMyStat(0);   //执行完毕
				appContext.getMyAppGlobal().getMySysRec().setAnswer(tf_filename);
				appContext.getMyAppGlobal().getMySysRec().setFilePath(tf_filepath);
				
			}catch(Exception e){
				resetMySysRec();  
				if (language.equals("en")) {
					UIHelper.ToastMessage(SysRecActivity.this, "Select the multimedia file an accident, please try again.");
				} else {
					UIHelper.ToastMessage(SysRecActivity.this, "選擇多媒體文件發生意外，請重試。");
				}
				finish();
				return;
			}		
	
	   }
	   else{   //多媒体文件不存在
			resetMySysRec();  
			if (language.equals("en")) {
				UIHelper.ToastMessage(SysRecActivity.this, "Select the multimedia file fails, or the system can not support this feature, use the camera for recording.");
			} else {
				UIHelper.ToastMessage(SysRecActivity.this, "選擇多媒體文件失敗，或者系統無法支持該功能，請使用相機進行攝錄。");
			}
			finish();
			return;
	   }
	   
	}
	
	/**
	 * Failure state shared by the error paths: status 1 with answer and path emptied.
	 * onActivityResult writes the same three values inline in several branches.
	 */
	private void resetMySysRec(){
		appContext.getMyAppGlobal().getMySysRec().setMyStat(1);	
		appContext.getMyAppGlobal().getMySysRec().setAnswer("");
		appContext.getMyAppGlobal().getMySysRec().setFilePath("");
		
	}
	
	/**
	 * Copies in 1024-byte chunks. It does nothing when the source is not an existing readable
	 * regular file. Otherwise it creates the target's parent directories and, when rewrite is
	 * true, first deletes an existing target. IO errors are printed, not thrown.
	 */
	private void copyfile(File fromFile, File toFile,Boolean rewrite){
		 
		if (fromFile.exists() && fromFile.isFile() && fromFile.canRead()){
            
			if (!toFile.getParentFile().exists()){
            	toFile.getParentFile().mkdirs();
            }
            if (toFile.exists() && rewrite){
                toFile.delete();
            }
            
            try{
                FileInputStream fosfrom = new FileInputStream(fromFile);
                FileOutputStream fosto = new FileOutputStream(toFile);
                 
                byte[] bt = new byte[1024];
                int c;
                // read returns -1 at the end of the file, ending the loop. Each pass writes only
                // the c bytes actually read.
                while ((c = fosfrom.read(bt)) > 0){
                    fosto.write(bt, 0, c); //将内容写到新文件当中  
                }
                fosfrom.close();
                fosto.close();
                 
            }catch(FileNotFoundException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }
            
        }
		
	}

 
    /**
     * Shrinks the image at pLocalPath in place when it is larger than maxfilesize, choosing JPEG
     * or PNG by the lowercased text after the last dot. Other extensions, and files of 1048576
     * bytes or less, are left alone. Any exception is swallowed, so callers see no error from it.
     */
    private void checkImageSize(String pLocalPath){
    	  try{
    		  File f = new File(pLocalPath);
    		  if(f !=null && f.exists()){
    			  long fz = f.length(); 
    			  System.out.println("FileImage_Size==============" +fz+ ">" +maxfilesize);
    			  if(fz > maxfilesize){
    				  //壓縮圖片，如果大小超過1M
    				  String s_extentname =  pLocalPath.substring(pLocalPath.lastIndexOf(".") + 1).toLowerCase();
    				  if(s_extentname.equals("jpeg") || s_extentname.equals("jpg") ){
    					  // getimage subsamples and quality-compresses the image. saveBitmap then
    					  // deletes the original and writes the result at quality 100 in the same
    					  // format.
    					  Bitmap bm = getimage(pLocalPath,0);
    					  saveBitmap(pLocalPath,bm,0);
    				  }
    				  if(s_extentname.equals("png")){
    					  Bitmap bm = getimage(pLocalPath,1);
    					  saveBitmap(pLocalPath,bm,1);
    				  }
    			  }
    		  }
    	  }catch(Exception e){
    		  
    	  }
      
    }
 
  /**
   * Encodes at quality 50, then, while the bytes exceed maxfilesize, re-encodes at options, which
   * starts at 50 and drops by 10 each pass. So the JPEG qualities tried run 50, 50, 40, 30 and so
   * on. The result is decoded back into a Bitmap, so any quality loss carries into the file
   * saveBitmap writes. pType 1 means PNG; any other value means JPEG.
   */
  private Bitmap compressImage(Bitmap image,int pType) {  
	  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        if(pType == 1){
        	image.compress(Bitmap.CompressFormat.PNG, 50, baos);//质量压缩方法，把压缩后的数据存放到baos中  
        }
        else{
        	image.compress(Bitmap.CompressFormat.JPEG, 50, baos);//质量压缩方法，把压缩后的数据存放到baos中  
        }
        
        int options = 50;    
        while ( baos.toByteArray().length > maxfilesize)  //循环判断如果压缩后图片是否大于1M
        { 
            baos.reset();//重置baos即清空baos  
            if(pType == 1){
            	image.compress(Bitmap.CompressFormat.PNG, options, baos);//这里按质量options压缩，把压缩后的数据存放到baos中  
            }
            else{
            	image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里按质量options压缩，把压缩后的数据存放到baos中  
            }
             
            options -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中  
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片  
        return bitmap;  
  }  
     
  /**
   * Two-pass decode. The first pass sets inJustDecodeBounds, so it only fills outWidth and
   * outHeight and returns no bitmap. The second pass decodes with a subsample factor taken from
   * the longer side, by integer division. A 3000x2000 image gives 3000/480 = 6, and 2000x3000
   * gives 3000/800 = 3. BitmapFactory rounds inSampleSize down to a power of two, so those become
   * 4 and 2. A square image is subsampled like a wide one.
   */
  private Bitmap getimage(String srcPath,int pType) {  
        BitmapFactory.Options newOpts = new BitmapFactory.Options();  
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了  
        newOpts.inJustDecodeBounds = true;  
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath,newOpts);//此时返回bm为空  
          
        newOpts.inJustDecodeBounds = false;  
        int w = newOpts.outWidth;  
        int h = newOpts.outHeight;  
        //现在主流手机比较多是800*480分辨率，所以高和宽我们设置为  
        float hh = 800f;//这里设置高度为800f  
        float ww = 480f;//这里设置宽度为480f  
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可  
        int be = 1;//be=1表示不缩放  
        if (w >= h && w > ww) {//如果宽度大的话根据宽度固定大小缩放  
            be = (int) (newOpts.outWidth / ww);  
        } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放  
            be = (int) (newOpts.outHeight / hh);  
        }  
        if (be <= 0){  
            be = 1;  
        }
        newOpts.inSampleSize = be;//设置缩放比例  
        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了  
        bitmap = BitmapFactory.decodeFile(srcPath, newOpts);  
        // After subsampling, compressImage brings the encoded size toward maxfilesize.
        return  compressImage(bitmap,pType);//压缩好比例大小后再进行质量压缩 
       }  
     
  /**
   * Works like getimage but starts from a Bitmap. It encodes the bitmap as JPEG at quality 100, or
   * at 50 if that exceeds maxfilesize, reads the bounds from those bytes and decodes them again
   * subsampled. The intermediate is always JPEG whatever pType is; pType only affects the final
   * compressImage step.
   */
  private Bitmap comp(Bitmap image,int pType) {  
    	  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();     
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
        if( baos.toByteArray().length > maxfilesize) {  //判断如果压缩后图片是否大于1M
            baos.reset();//重置baos即清空baos  
            image.compress(Bitmap.CompressFormat.JPEG, 50, baos);//这里压缩50%，把压缩后的数据存放到baos中  
        }     
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());  
        BitmapFactory.Options newOpts = new BitmapFactory.Options();  
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了  
        newOpts.inJustDecodeBounds = true;  
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);  
        newOpts.inJustDecodeBounds = false;  
        int w = newOpts.outWidth;  
        int h = newOpts.outHeight;  
        //现在主流手机比较多是800*480分辨率，所以高和宽我们设置为  
        float hh = 800f;//这里设置高度为800f  
        float ww = 480f;//这里设置宽度为480f  
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可  
        int be = 1;//be=1表示不缩放  
        // Uses w > h strictly, unlike getimage. So a square image such as 2000x2000 matches
        // neither branch and keeps be at 1, while 1200x900 gives 1200/480 = 2.
        if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放  
            be = (int) (newOpts.outWidth / ww);  
        } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放  
            be = (int) (newOpts.outHeight / hh);  
        }  
        if (be <= 0){  
            be = 1;  
        }
        newOpts.inSampleSize = be;//设置缩放比例  
        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了  
        isBm = new ByteArrayInputStream(baos.toByteArray());  
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);  
        return compressImage(bitmap,pType);//压缩好比例大小后再进行质量压缩  
       }  
     
    /**
     * Replaces the file: deletes any existing one, then writes pBitmap at quality 100, as PNG when
     * pType is 1 and as JPEG otherwise. A null pBitmap throws a NullPointerException, which is not
     * one of the caught types and so reaches the caller.
     */
    public void saveBitmap(String pLocalFilePath,Bitmap pBitmap,int pType){   
    	File f = new File(pLocalFilePath);
    	if(f !=null && f.exists()){
    		f.delete();
    	}
        try {
			FileOutputStream out = new FileOutputStream(f);   
			if(pType == 1){
			    pBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);    
			}
			else{
				pBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);   
			}
			
			out.flush();   
			out.close();  
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}    

       }   

	
	

	/* 测试 */
	private void test() {
		
		// The hidden test button only closes the activity and leaves the shared record as it is.
		finish();
	}
	
	//关闭自己
	public void closeMySelf(){
		

	}
	

	/**
	 * Encodes the image as PNG at quality 100 and returns it as Base64 with DEFAULT flags, which
	 * insert line breaks. A non-empty imgPath takes priority and replaces the passed bitmap with
	 * one read from disk. If the bitmap ends up null, the NullPointerException makes the method
	 * return null. Closing a ByteArrayOutputStream has no effect, so the second close in finally
	 * changes nothing.
	 */
	private String imgToBase64(String imgPath, Bitmap bitmap) {
		if (imgPath != null && imgPath.length() > 0) {
			bitmap = readBitmap(imgPath);
		}
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();

			return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * decodeFile returns null when the file is missing or cannot be decoded, and exceptions are
	 * also turned into null, so callers only need a null check.
	 */
	private Bitmap readBitmap(String imgPath) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(imgPath);
		} catch (Exception e) {
		}

		return bitmap;
	}

	

	
}
