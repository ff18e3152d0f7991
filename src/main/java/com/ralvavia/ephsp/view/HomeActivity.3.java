package com.ralvavia.ephsp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavia.ephsp.AppContext;
import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.common.MyFile;
import com.ralvavia.ephsp.common.MyUtils;
import com.ralvavia.ephsp.common.ScreenShot;
import com.ralvavia.ephsp.common.UIHelper;
import com.ralvavia.ephsp.common.download.MultiFilesDownloader;
import com.ralvavia.ephsp.model.AppGlobal;
import com.ralvavia.ephsp.model.MyResult;
import com.ralvavia.ephsp.model.SysRec;
import com.ralvavia.ephsp.view.cv.AudioView;
import com.ralvavia.ephsp.view.cv.PW_Recorder;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Screen that hosts the page's WebView and answers its requests. Each WCBHandler_ method takes the
 * page's action number, the name of the JS callback and the request JSON, and answers through
 * WCBHandlerCallback. Result code 0 is success, 2 is unreadable request data and 3 is a failed
 * download.
 */
public class HomeActivity extends BaseActivity {

	private int c_viewappear = 0;
	private MultiFilesDownloader mfdl = null;
	private String language;
	private AudioView av_myaudio;
	private RelativeLayout record_content;
	private RelativeLayout Waring_Menu;
	public TextView hint_content;
	private Button btn_confirm;
	private Button btn_confirm_en;
	private WebView wv_browser;
	
	public PopupWindow pw_recorder = null;
	
	/**
	 * Success is not answered here. The SysRec stored first lets AudioView's playComplete listener
	 * answer later with the same action, callback and id. An immediate callback goes out only when
	 * playAudio returns a non-zero code.
	 */
	private void WCBHandler_PlayAudio(
			int pAction,
			String pCallbackFunName, 
			JSONObject pJsonObject){
		int resultcode = 0;
		String answer = "";
		String resultmessage = "";
		String j_json = "";
		try {
			String id = pJsonObject.getString("id");
			String aurl = pJsonObject.getString("aurl");
			String fn = pJsonObject.getString("fn");
			
			SysRec sr  = new SysRec();
			sr.setAction(pAction);
			sr.setCallbackFunName(pCallbackFunName);
			sr.setMyID(id);
			appContext.getMyAppGlobal().setMySysRec(sr);
			
			// If av_myaudio is null, the exception is caught below and reported as code 2.
			MyResult myr = av_myaudio.playAudio(id, aurl, fn);
			if(myr.getResultCode()!=0){
				// JSONObject.quote adds the quotes and escapes the id, so the id cannot break the
				// JSON.
				j_json = "{\"id\" : "+ JSONObject.quote(id) + "}";
				WCBHandlerCallback(pAction,myr.getResultCode(),myr.getResultMessage(),j_json,pCallbackFunName);
			}
			
		} catch (Exception e) {
			resultcode = 2;
			if(appContext.getLanguage().equals("en")){
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError_en);
			}else{
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError);
			}
			WCBHandlerCallback(pAction,resultcode,resultmessage,answer,pCallbackFunName);
		}
	}
	
	/**
	 * Always answers at once with pauseAudio's own result. A missing id, aurl or fn key is
	 * answered as code 2.
	 */
	private void WCBHandler_PauseAudio(
			int pAction,
			String pCallbackFunName,
			JSONObject pJsonObject){
		int resultcode = 0;
		String answer = "";
		String resultmessage = "";
		
		try {
			String id = pJsonObject.getString("id");
			String aurl = pJsonObject.getString("aurl");
			String fn = pJsonObject.getString("fn");
			MyResult myr = av_myaudio.pauseAudio(id, aurl, fn);
			
			String j_json =  "{\"id\" : "+ JSONObject.quote(id) + "}";
			
			WCBHandlerCallback(pAction,myr.getResultCode(),myr.getResultMessage(),j_json,pCallbackFunName);
		} catch (Exception e) {
			resultcode = 2;
			if(appContext.getLanguage().equals("en")){
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError_en);
			}else{
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError);
			}
			WCBHandlerCallback(pAction,resultcode,resultmessage,answer,pCallbackFunName);
		}
	}
	
	private void WCBHandler_StopAudio(
			int pAction,
			String pCallbackFunName,
			JSONObject pJsonObject){
		int resultcode = 0;
		String answer = "";
		String resultmessage = "";
		try {
			String id = pJsonObject.getString("id");
			String aurl = pJsonObject.getString("aurl");
			String fn = pJsonObject.getString("fn");
			MyResult myr = av_myaudio.stopAudio(id, aurl, fn);
			
			String j_json =  "{\"id\" : "+ JSONObject.quote(id) + "}";
			
			WCBHandlerCallback(pAction,myr.getResultCode(),myr.getResultMessage(),j_json,pCallbackFunName);
		} catch (Exception e) {
			resultcode = 2;
			if(appContext.getLanguage().equals("en")){
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError_en);
			}else{
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError);
			}
			WCBHandlerCallback(pAction,resultcode,resultmessage,answer,pCallbackFunName);
		}
	}
	
	
	private void WCBHandler_GetBrowserInfo(
			int pAction, 
			String pCallbackFunName,
			JSONObject pJsonObject){
		MyResult myr = appContext.getBrowserInfo();
		WCBHandlerCallback(pAction,myr.getResultCode(), myr.getResultMessage(), myr.getResultContent(), pCallbackFunName);
	}
	
	/**
	 * Sends no answer here. The SysRec stored with answer mode 100 is what a later step reads to
	 * answer this action.
	 */
	private void WCBHandler_ScanQRCodeLogin(
			int pAction, 
			String pCallbackFunName,
			JSONObject pJsonObject){
		SysRec sr  = new SysRec();
		sr.setAction(pAction);
		sr.setCallbackFunName(pCallbackFunName);
		sr.setAnswerMode(100);
		appContext.getMyAppGlobal().setMySysRec(sr);
	}
	
	private void WCBHandler_RemoveAContentFiles(
			int pAction, 
			String pCallbackFunName,
			JSONObject pJsonObject){
		int resultcode = 0;
		String answer = "";
		String resultmessage = "";
		
		try {
			
			// The ids come from global state, not from the request JSON.
			int activity_id = appContext.getMyAppGlobal().getMyActivityID();
			int acontent_id = appContext.getMyAppGlobal().getAcContentID();
			int user_type = appContext.getCurrentUser().get_usertype();
			
			MyResult myr = appContext.RemoveAContentFiles(activity_id, acontent_id, user_type);
			
			WCBHandlerCallback(pAction,myr.getResultCode(),myr.getResultMessage(),myr.getResultContent(),pCallbackFunName);
		} catch (Exception e) {
			resultcode = 2;
			if(appContext.getLanguage().equals("en")){
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError_en);
			}else{
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError);
			}
			WCBHandlerCallback(pAction,resultcode,resultmessage,answer,pCallbackFunName);
		}
	}
	
	private void WCBHandler_EditActivityResourcePhoto(
			int pAction, 
			String pCallbackFunName,
			JSONObject pJsonObject){
		int resultcode = 0;
		String answer = "";
		String resultmessage = "";
		
		try {
			// only checks that the key is present
			pJsonObject.getInt("action");
			// The key is spelled "imgeurl". The page must send exactly this name.
			String imageurl = pJsonObject.getString("imgeurl");
			String imagename = pJsonObject.getString("imagename");
			int imagecount = pJsonObject.getInt("imagecount");
			// 1 downloads the images and 2 deletes them. Any other action gets no callback at all.
			if(pAction == 1){
				//load mode act
				ArrayList<MyFile> arr_di = appContext.getAResourceImages(imageurl,imagename,imagecount);
				if(arr_di!=null && arr_di.size()>0){
					// Each call replaces mfdl. The answer is sent from the listener once the
					// download ends, not here.
					mfdl = new MultiFilesDownloader(this,arr_di);
					mfdl.setMylan(appContext.getLanguage());
					final int f_action = pAction;
					final String f_callbackfunname = pCallbackFunName;
					mfdl.setThisListener(new MultiFilesDownloader.ThisListener() {
						
						@Override
						public void downFileFailed(MultiFilesDownloader pMultiFilesDownloader) {
							int f_resultcode = 3;
							String f_resultmessage = "";
							
							if(appContext.getLanguage().equals("en")){
								f_resultmessage = getResources().getString(R.string.T_Error_Message_DownfilesFailed_en);
							}else{
								f_resultmessage = getResources().getString(R.string.T_Error_Message_DownfilesFailed);
							}
							WCBHandlerCallback(f_action,f_resultcode,f_resultmessage,"",f_callbackfunname);
						}
						
						@Override
						public void downFileComplete(MultiFilesDownloader pMultiFilesDownloader) {
							WCBHandlerCallback(f_action,0,"","",f_callbackfunname);
						}
					});
					
					mfdl.execute();
					
				}else{
					// With nothing to download, success is reported at once.
					WCBHandlerCallback(pAction,0,"","",pCallbackFunName);
				}
				
				
			}else if(pAction == 2){
				MyResult myr = appContext.deleteAResourcesImages(imageurl,imagename,imagecount);
				WCBHandlerCallback(pAction,myr.getResultCode(),myr.getResultMessage(),"",pCallbackFunName);
			}
			
			
		} catch (Exception e) {
			resultcode = 2;
			if(appContext.getLanguage().equals("en")){
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError_en);
			}else{
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError);
			}
			WCBHandlerCallback(pAction,resultcode,resultmessage,answer,pCallbackFunName);
		}
		
	}
	
	private void WCBHandler_UserLogout(
			int pAction, 
			String pCallbackFunName,
			JSONObject pJsonObject){
		// No callback goes to the page, because this screen is finished and the login screen takes
		// over. The log-out flag is set on the application context, so it is still there after
		// finish().
		c_viewappear = 0;
		UIHelper.ShowLogin(this);
		finish();
		AppContext appcontext = ((AppContext) getApplicationContext());
		appcontext.setISLogOutReturn(true);
	}
	
	private void WCBHandler_NetWorkisconnected(
			int pAction, 
			String pCallbackFunName,
			JSONObject pJsonObject){
		String ifnetworkok = isNetworkAvailable(this) + "";
		String myjsoncontent = "{\"ifnetworkok\":" + ifnetworkok + "}";
		
		WCBHandlerCallback(pAction,0,"",myjsoncontent,pCallbackFunName);
	}
	
	/**
	 * Returns 1 or 0 rather than a boolean, so the reply reads {"ifnetworkok":1} or
	 * {"ifnetworkok":0}. Any one connected network is enough. On 0 it also shows a toast. The
	 * language field must be set before this runs, because it is dereferenced.
	 */
	private int isNetworkAvailable(Activity activity) { 
		int MessageID = 0;
		int messageIdEn = R.string.T_Alert_Message_NetworkNotConnect_en;
		
		Context context = activity.getApplicationContext();
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			UIHelper.ToastMessage(this, !language.equals("en")?R.string.T_Alert_Message_NetworkNotConnect : messageIdEn);
			return 0;
		} else {
			// 获取网络连接管理的对象
			NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
			if (networkInfo != null && networkInfo.length > 0) {
				for (int i = 0; i < networkInfo.length; i++) {
					System.out.println(i + "===状态===" + networkInfo[i].getState()); 
					System.out.println(i + "===类型===" + networkInfo[i].getTypeName());
					// 判断当前网络状态是否为连接状态  
					if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						return 1; 
					}
				}
			}
		}
		if(language.equals("en")){
			MessageID = R.string.T_Alert_Message_NetworkNotConnect_en;
		}else {
			MessageID = R.string.T_Alert_Message_NetworkNotConnect;
		}
		
		UIHelper.ToastMessage(this, MessageID);
		return 0;
	}
	
	private void WCBHandler_OpenRecordMenu(
			int pAction,
			String pCallbackFunName,
			JSONObject pJsonObject){
		
		// Only one recorder view exists at a time. A call made while one is showing does nothing
		// and sends no answer.
		if(av_myaudio == null){
			av_myaudio = new AudioView(HomeActivity.this);
			av_myaudio.setJsonObject(pJsonObject,pAction,pCallbackFunName);
			av_myaudio.setThisListener(new AudioView.ThisListener() {
				@Override
				public void recordFailed(AudioView pAudioView) {
					String resultmessage = "";
					
					if(language.equals("en")){
						resultmessage = getResources().getString(R.string.T_Alert_Message_AudioRecFailed_en);
					}else{
						resultmessage = getResources().getString(R.string.T_Alert_Message_AudioRecFailed);
					}
					
					// All listener answers read the SysRec in the app global. Whichever handler
					// stored one last decides the action and callback used here.
					WCBHandlerCallback(
							appContext.getMyAppGlobal().getMySysRec().getAction(),
							appContext.getMyAppGlobal().getMySysRec().getMyStat(),
							resultmessage,
							appContext.getMyAppGlobal().getMySysRec().getAnswer(),
							appContext.getMyAppGlobal().getMySysRec().getCallbackFunName()
							);
				}
				
				@Override
				public void recordComplete(AudioView pAudioView) {
					String s_json = "{\"fn\" : " + JSONObject.quote(appContext.getMyAppGlobal().getMySysRec().getAnswer()) + "}";
					WCBHandlerCallback(appContext.getMyAppGlobal().getMySysRec().getAction(),0,"",s_json,appContext.getMyAppGlobal().getMySysRec().getCallbackFunName());
					
				}
				@Override
				public void playComplete(AudioView pAudioView) {
					String s_json = "{\"id\" : " + JSONObject.quote(appContext.getMyAppGlobal().getMySysRec().getMyID()) + "}";
					WCBHandlerCallback(appContext.getMyAppGlobal().getMySysRec().getAction(),0,"",s_json,appContext.getMyAppGlobal().getMySysRec().getCallbackFunName());
				}
				@Override
				public void closepage(AudioView pAudioView) {
					record_content.removeView(pAudioView);
					av_myaudio = null;
					record_content.setVisibility(View.GONE);
					
					// Closing is reported by calling the page directly with action 6, not through
					// a stored callback.
					wv_browser.loadUrl("javascript:wapiStartAction(6,'')");
				}

				@Override
				public void jsondataerror(
						AudioView pAudioView, 
						int pAction,
						String pCallbackFunName) {
					int resultcode = 2;
					String resultmessage = "";
					
					if(appContext.getLanguage().equals("en")){
						resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError_en);
					}else{
						resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError);
					}
					WCBHandlerCallback(pAction,resultcode,resultmessage,"",pCallbackFunName);
					
				}
				
				@Override
				public void del_audio_record(AudioView pAudioView) {
					record_content.removeView(pAudioView);
					av_myaudio = null;
					record_content.setVisibility(View.GONE);
					// Clears the stored recording name before telling the page, with action 4,
					// that the recording is gone.
					appContext.getMyAppGlobal().getMySysRec().setAnswer("");
					
					WCBHandlerCallback(4,0,"","","wapiStartAction");
					
				}
				@Override
				public void show_warning_menu(AudioView pAudioView,
						int hint_status) {
					// Both buttons are hidden first, so exactly one, the one for the current
					// language, ends up visible.
					btn_confirm_en.setVisibility(View.GONE);
					btn_confirm.setVisibility(View.GONE);
					
					if(appContext.getLanguage().equals("en")){
						btn_confirm_en.setVisibility(View.VISIBLE);
					}else{
						btn_confirm.setVisibility(View.VISIBLE);
					}
					
					switch (hint_status) {
						case 0:
							hint_content.setText(appContext.getLanguage().equals("en")?R.string.record_warning_hint1_en : R.string.record_warning_hint1);
							break;
							
						case 1:
							hint_content.setText(appContext.getLanguage().equals("en") ? R.string.record_warning_hint2_en : R.string.record_warning_hint2);
							break;
						case 2:
							hint_content.setText(appContext.getLanguage().equals("en") ? R.string.record_warning_hint3_en : R.string.record_warning_hint3);
							break;
						// A status outside 0 to 2 leaves the previous hint text in place.
						default:
							break;
					}	
					Waring_Menu.setVisibility(View.VISIBLE);
					
				}
				
			});
			
			
	    
	    	// The view is added before its layout params are read. addView gives it default
	    	// RelativeLayout params, so the cast below holds.
	    	record_content.addView(av_myaudio);
	    	//让av_myaudio在中间
	    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)av_myaudio.getLayoutParams(); 
	    	params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    	av_myaudio.setLayoutParams(params);
	    	
	    	
			record_content.setVisibility(View.VISIBLE);
		}
		
		
		
	}
	
	
	private void WCBHandler_Captrue(
			int pAction,
			String pCallbackFunName,
			JSONObject pJsonObject){
		
		//目标路径
		String filepath =  MyUtils.getAContentFileDir(
				appContext.getMyAppGlobal().getMyActivityID(),
				appContext.getCurrentUser().getID(),
				appContext.getCurrentUser().get_usertype(),
				appContext.getMyAppGlobal().getAcContentID()
				) + "/ac_thumbnail.png";
		System.out.println("captrue============" + filepath);
		
		String filepath2 =  MyUtils.getAContentFileDir(
				appContext.getMyAppGlobal().getMyActivityID(),
				appContext.getCurrentUser().getID(),
				appContext.getCurrentUser().get_usertype(),
				appContext.getMyAppGlobal().getAcContentID()
				) + "/ac_thumbnail2.png";
		
		//执行捕获
		ScreenShot.shoot(this, filepath);
		
		WCBHandlerCallback(pAction,0,"","",pCallbackFunName);
		
	}
	
	
	private void WCBHandler_ReadContentBgXMLData(
			int pAction,
			String pCallbackFunName,
			JSONObject pJsonObject){
		
		String res="";
		// If the file cannot be read, res stays empty and the page still gets code 0.
		try {
			res = MyUtils.readFile(this,AppGlobal.SD_AContentPath +"/ephspclient/images/content_bg/imagelist.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("=============Content_BG_XML_Data=============" + res );
		WCBHandlerCallback(pAction,0,"",res,pCallbackFunName);
	}
	
	
	private void browserCallPage(int pAction,String pJsonContent){
		// The payload goes inside a single-quoted JS string literal in a javascript: URL, so it
		// must be escaped. For example, a payload of it's becomes wapiStartAction(4, 'it\x27s').
		wv_browser.loadUrl("javascript:wapiStartAction("+pAction+", '" + escapeJsString(pJsonContent) + "')");
	}
	
	private static String escapeJsString(String s){
		if(s == null){
			return "";
		}
		// Null gives an empty literal rather than the text "null".
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
				// Backslash is doubled first so backslashes already in the text cannot combine
				// with the escapes added below.
				case '\\': sb.append("\\\\"); break;
				// A raw quote would end the single-quoted literal early.
				case '\'': sb.append("\\x27"); break;
				case '"': sb.append("\\x22"); break;
				// A raw % would be read as the start of a percent-escape when the javascript: URL
				// is loaded.
				case '%': sb.append("\\x25"); break;
				case '<': sb.append("\\x3c"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if(c < 0x20 || c == 0x2028 || c == 0x2029){
						sb.append(String.format("\\u%04x", (int) c));
					}else{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * 处理其它APP的调用
	 */
	private void handleAppCall(){
		try {
			
			// The post data is decoded, then parsed. Any missing key, parse error or bad user id
			// lands in the empty catch, and the call is dropped without notice.
			String s_pd = MyUtils.getTwoBase64(appContext.App_CallByOther_PostData);
			JSONObject jo = new JSONObject(s_pd);
			if(jo!=null){
				String pd_token = jo.getString("token");
				int pd_user_id = jo.getInt("user_id");
				int pd_activity_id = jo.getInt("activity_id");
				int pd_assignment_id = jo.getInt("asign_id");
				int pd_subject_id = jo.getInt("subject_id");
				String pd_ebookfilename = jo.getString("ebookfilename");
				int pd_action = jo.getInt("action");
				
				String s_autologin = MessageFormat.format("http://sharingsystem.example/ss1.2/index.php/Users/autoLogin/{0}", appContext.App_CallByOther_PostData);
				
				if(appContext.isLogin()){
					int i_ifprocess = 0;
					
					if(i_ifprocess==1){
						final String f_pd_token = pd_token;
						final int f_pd_user_id = pd_user_id;
						final int f_pd_activity_id = pd_activity_id;
						final int f_pd_assignment_id = pd_assignment_id;
						final int f_pd_subject_id = pd_subject_id;
						final String f_pd_ebookfilename = pd_ebookfilename;
						final int f_pd_action = pd_action;
						
						String title = "";
						String btnconfirmStr = "";
						String btnCancle = "";
						String messagecontent = "";
						
						if(appContext.getLanguage().equals("en")){
							title = getResources().getString(R.string.T_Tip_en);
							btnconfirmStr = getResources().getString(R.string.T_OK_en);
							btnCancle = getResources().getString(R.string.T_Cancel_en);
							messagecontent = getResources().getString(R.string.T_Alert_Message_SetAnswerMode_en);
						}else{
							title = getResources().getString(R.string.T_Tip);
							btnconfirmStr = getResources().getString(R.string.T_OK);
							btnCancle = getResources().getString(R.string.T_Cancel);
							messagecontent = getResources().getString(R.string.T_Alert_Message_SetAnswerMode);
						}
						
						new AlertDialog.Builder(this)
				  		.setTitle(title)
				  		.setMessage(messagecontent)
				  		.setPositiveButton(btnconfirmStr, new DialogInterface.OnClickListener() {
				  			
				  			@Override
				  			public void onClick(DialogInterface dialog, int which) {
				  				handleAppCall_P1(
				  						f_pd_token,
				  						f_pd_user_id,
				  						f_pd_activity_id,
				  						f_pd_assignment_id,
				  						f_pd_subject_id,
				  						f_pd_ebookfilename,
				  						f_pd_action
				  						);
				  			}
				  		}).setNegativeButton(btnCancle, new DialogInterface.OnClickListener() {
				  			
				  			@Override
				  			public void onClick(DialogInterface dialog, int which) {
				  				handleAppCall_P1(
				  						f_pd_token,
				  						f_pd_user_id,
				  						f_pd_activity_id,
				  						f_pd_assignment_id,
				  						f_pd_subject_id,
				  						f_pd_ebookfilename,
				  						f_pd_action
				  						);
				  			}
				  		}).show();
						
						
					}else{
						
						handleAppCall_P1(
								pd_token,
								pd_user_id,
								pd_activity_id,
								pd_assignment_id,
								pd_subject_id,
								pd_ebookfilename,
								pd_action
								);
						
					}
					
				}else{
					// When not logged in, the page loads the auto-login URL carrying the raw post
					// data.
					wv_browser.loadUrl(s_autologin);
				}
			}
		} catch (Exception e) {
		}
	}
	
	private void handleAppCall_P1(
			final String pToken,
			final int pUserID,
			final int pActivityID,
			final int pAssignmentID,
			final int pSubjectID,
			final String pEBookFileName,
			final int pAction
			){
		String s_autologin = MessageFormat.format("http://sharingsystem.example/ss1.2/index.php/Users/autoLogin/{0}", appContext.App_CallByOther_PostData);
		// parseInt throws if the current user's ID is not numeric. A different user reloads
		// through auto-login.
		if(pUserID==Integer.parseInt(appContext.getCurrentUser().getID())){
			
			appCallRedirect_P2(
					pToken,
					pUserID,
					pActivityID,
					pAssignmentID,
					pSubjectID,
					pEBookFileName,
					pAction
					);
			
		}else{
			wv_browser.loadUrl(s_autologin);
		}
	}
	
	
	private void appCallRedirect_P2(
			final String pToken,
			final int pUserID,
			final int pActivityID,
			final int pAssignmentID,
			final int pSubjectID,
			final String pEBookFileName,
			final int pAction
			){
	}
	
	
	private void PW_GetRecorder(){
		// The old popup is dismissed before a new one is built, so only one recorder popup is
		// showing.
		if(pw_recorder!=null){
			pw_recorder.dismiss();
		}
		
		PW_InitRecorder();
	}
	private void PW_InitRecorder(){
		final PW_Recorder recorder = new PW_Recorder(this);
		int sw = appContext.getMyAppGlobal().getMyScreenWidth();
		int sh = appContext.getMyAppGlobal().getMyScreenHeight();
		recorder.setMyW(sw);
		recorder.setMyH(sh);
		
		recorder.setThisListener(new PW_Recorder.ThisListener() {
			
			@Override
			public void closeMySelf(PW_Recorder pPW_Recorder) {
				// Dismisses whatever pw_recorder holds when the close fires, which is the latest
				// popup.
				pw_recorder.dismiss();
				
			}
		});
		
		// The popup covers the full stored screen size.
		pw_recorder = new PopupWindow(recorder,sw,sh);
		pw_recorder.setTouchable(true);
		pw_recorder.setFocusable(true);
		// On older platform versions, a PopupWindow needs a background drawable to react to
		// outside touches and Back.
		pw_recorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_default));
		
	}
	
	
	private void test(){
		testPoupRecorder();
	}
}
