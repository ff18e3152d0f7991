package com.ralvavia.ephsp.view;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.common.MyUtils;
import com.ralvavia.ephsp.common.StringUtils;
import com.ralvavia.ephsp.common.UIHelper;
import com.ralvavia.ephsp.common.download.MultiFilesDownloader;
import com.ralvavia.ephsp.common.upload.HttpMultipartPost;
import com.ralvavia.ephsp.model.AppGlobal;
import com.ralvavia.ephsp.model.MyResult;
import com.ralvavia.ephsp.model.NetstateReceiver;
import com.ralvavia.ephsp.view.cv.AudioView;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity{
	private static ExecutorService LIMITED_TASK_EXECUTOR;
	private static ExecutorService SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
	private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
	private WebView wv_browser ;
	private Dialog customDialog = null;
	private WebChromeClient mychromeClient;
	private int c_viewappear = 0;
	public PopupWindow pw_recorder;
	private RelativeLayout record_content,Waring_Menu;
	public EditText Focus_textinput;
	public TextView hint_content,AlertDialog_title;
	private AudioView av_myaudio;
	private MultiFilesDownloader mfdl = null;
	private HttpMultipartPost mful = null;
	private Button btn_test,btn_confirm,btn_confirm_en;
	private InputMethodManager imm;
	private String language;
	
	public class WebAppInterface {
	    Context context;

	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context pContext) {
	        context = pContext;
	    }

	    public void bapiStartAction(int pAction,String pJsonContent,String pCallbackFunName) {
	    	System.out.println("==========bapiStartAction===========");
	    	if(MyHandler!=null){
	    		System.out.println("pAction:"+pAction);
	    		System.out.println("pJsonContent:"+pJsonContent);
	    		System.out.println("pCallbackFunName:"+pCallbackFunName);
	    		Message msg = new Message();
	            msg.what = MyHandler_WCB;
	   		 	MyData md = new MyData();
				md.Action = pAction;
				md.JsonContent = pJsonContent;
				md.CallbackFunName = pCallbackFunName;
	    		msg.obj = md;
	            MyHandler.sendMessage(msg);
	    	}
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				HandlerBack();
				return true;
			}			
			return super.onKeyDown(keyCode, event);
	}
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		android.view.View view = View.inflate(this, R.layout.al_home, null);
		setContentView(view);
		initView();
		initValue();
		initListener();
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
		HandlerIN();		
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
		if(appContext.App_IFCallByOther){
			wv_browser.loadUrl("file://" + AppGlobal.SD_AContentPath + "ephspclient/view/activity/redirect.html");
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int o = this.getWindowManager().getDefaultDisplay().getRotation();
		if (o == 0) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (o == 90) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else if (o == 180) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else if (o == 270) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	private void HandlerIN(){
		String Content_BG_XML_Data = "";
		try {
			Content_BG_XML_Data = MyUtils.readFile(HomeActivity.this, AppGlobal.SD_AContentPath+"/ephspclient/images/content_bg/imagelist.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("=============Content_BG_XML_Data============="+Content_BG_XML_Data);
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		System.out.println("isLogin=================:"+appContext.isLogin());
		if(!appContext.isLogin()){
			UIHelper.ShowLogin(HomeActivity.this);
			HomeActivity.this.finish();
		}else{
			c_viewappear++;
			if(c_viewappear==1){
				String myurl = "http://app.example/index.php/Users/autoLogin/{0}";
				String _username = "";
				String _password = "true";
				myurl = MessageFormat
						.format(myurl, _username, _password);

				Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
				additionalHttpHeaders.put("Authorization", appContext.getCurrentUser().getBase64Info());
				additionalHttpHeaders.put("User-Agent", appContext.getUserAgent());
				additionalHttpHeaders.put("esmartuserinfo", appContext.getCurrentUser().getCD_EsmartUserInfo());
				additionalHttpHeaders.put("appsystem", "1");
				
				if(language.equals("en")){
					progressDialog = ProgressDialog.show(HomeActivity.this, "", getResources().getString(R.string.loading_connectserver_en), true, false);
				}else{
					progressDialog = ProgressDialog.show(HomeActivity.this, "", getResources().getString(R.string.loading_connectserver), true, false);
				}
				if(appContext.App_IFCallByOther){
					wv_browser.loadUrl("file://" + AppGlobal.SD_AContentPath + "ephspclient/view/activity/redirect.html");
				}else{
					//初始化启动页面
					 if(appContext.getCurrentUser().get_usertype()==1){
						 wv_browser.loadUrl("file://" + AppGlobal.SD_AContentPath + "ephspclient/view/activity/activity_manager_teacher.html");
					 	}else{
					 		wv_browser.loadUrl("file://" + AppGlobal.SD_AContentPath + "ephspclient/view/activity/activity_manager_student.html");
					 	}
				}
			}else{
				if(appContext.getMyAppGlobal().getMySysRec()!=null){
					if(appContext.getMyAppGlobal().getMySysRec().getMediaRec()==1){
						appContext.getMyAppGlobal().getMySysRec().setMediaRec(0);			
						String myjsoncontent = "";
						String myresult = appContext.getMyAppGlobal().getMySysRec().getAnswer();
						if(appContext.getMyAppGlobal().getMySysRec().getAction()!=17){
							//构建JsonContent
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(appContext.getMyAppGlobal().getMySysRec().getFilePath(),options);
							System.out.println("Bitmap Width == " + options.outWidth);
							System.out.println("Bitmap Height == " + options.outHeight);
							myjsoncontent = "{\"fn\":\""+myresult+"\",\"w\":\""+String.valueOf(options.outWidth)+"\",\"h\":\""+String.valueOf(options.outHeight)+"\"}";
							System.out.println("myjsoncontent---------"+myjsoncontent);
							}	
						WCBHandlerCallback(appContext.getMyAppGlobal().getMySysRec().getAction(),appContext.getMyAppGlobal().getMySysRec().getMyStat(),"",myjsoncontent,appContext.getMyAppGlobal().getMySysRec().getCallbackFunName());
					}
				}
			}
		}
	}
	private void HandlerBack(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}else if(mfdl!=null){
			if(mfdl.getISDownloading()){
				// back is ignored while a download is running
			}else{
				HideAllKeyboard();
			}		
		}else{ 
			HideAllKeyboard();
		}
	}
	private void HideAllKeyboard(){
	}
	
	private void initView() {
		 language = appContext.getLanguage();
		 imm = (InputMethodManager) HomeActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		 mychromeClient = new WebChromeClient(){
	            @Override
	            public void onShowCustomView(View view,CustomViewCallback callback) {
	                super.onShowCustomView(view, callback);
	            }
	        };
	        wv_browser = (WebView) findViewById(R.id.wv_al_home_webbrowser);
	        wv_browser.getSettings().setUserAgentString(appContext.getUserAgent());
	        wv_browser.getSettings().setPluginState(WebSettings.PluginState.ON);
	        wv_browser.getSettings().setJavaScriptEnabled(true);
	        wv_browser.setWebChromeClient(mychromeClient);
	        wv_browser.addJavascriptInterface(new WebAppInterface(this), "Android");
			Focus_textinput = (EditText) findViewById(R.id.focus_text);
			hint_content = (TextView) findViewById(R.id.hint_content);
			record_content = (RelativeLayout) findViewById(R.id.audio_content);
			Waring_Menu = (RelativeLayout) findViewById(R.id.record_warning);
			Waring_Menu.setEnabled(false);
			btn_test = (Button) findViewById(R.id.btn_al_home_test);
			btn_test.setVisibility(View.GONE);
			AlertDialog_title = (TextView) findViewById(R.id.AlertDialog_title);
			btn_confirm_en = (Button) findViewById(R.id.btn_confirm_en);
			btn_confirm = (Button) findViewById(R.id.btn_confirm);
	}
	private void initValue() {
		
	}
	private void initListener() {
		 wv_browser.setWebViewClient(new WebViewClient() {
			 
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            	wv_browser.loadUrl(url);
	                return true;
	            }
	            @Override
	            public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            	wv_browser.setBackgroundColor(0);
	                super.onPageStarted(view, url, favicon);
	            }
	            @Override
	            public void onPageFinished(WebView view, String url) {
	                super.onPageFinished(view, url);
	                wv_browser.setVisibility(View.VISIBLE);
	                if(progressDialog!=null){
	                	progressDialog.dismiss();
	            	}
	                if(appContext.App_IFCallByOther){
	                	if(!StringUtils.isEmptyWithNull(appContext.App_CallByOther_PostData)){
							try {
								String s_pd = MyUtils.getTwoBase64(appContext.App_CallByOther_PostData);
								s_pd = s_pd.replace("pd_ephsp", "");
								String temp = MyUtils.createTwoBase64(s_pd);
								wv_browser.loadUrl("javascript:wapiStartAction(2,'"+temp+"')");
							    appContext.App_IFCallByOther = false;
							}catch(Exception e){
								e.printStackTrace();
							}
	                	}
	                }
	            }
	            @Override
	            public void onLoadResource(WebView view, String url) {
	                super.onPageFinished(view, url);
	            }
	            @Override
	            public void onReceivedError(WebView view, int errorCode, String description,
	                    String failingUrl) {
	            }
	        });
		 
		btn_test.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				test();
			}
		});		
		
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				Waring_Menu.setVisibility(View.GONE);
			}
		});
		
		btn_confirm_en.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				Waring_Menu.setVisibility(View.GONE);
			}
		});
		
		Waring_Menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
			 
			 record_content.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				}
			 });
			 record_content.setEnabled(false);
	}
	private void WCBHandler(int pAction,String pJsonContent,String pCallbackFunName){
		boolean ifneedjsoncontent = true;
		boolean ifok = true;
		String temp="";
		if (!StringUtils.isEmptyWithNull(pJsonContent)) {
			temp = MyUtils.getTwoBase64(pJsonContent);
		}
		JSONObject jo = null;
		
		if(pAction == 16||pAction == 17||pAction == 20||pAction == 4||pAction == 18||pAction == 22||pAction == 26||pAction == 30){
			ifneedjsoncontent = false;
		}
		if(ifneedjsoncontent){
			int i_resultcode = 0;
			String s_resultmessage = "";
			if(!StringUtils.isEmptyWithNull(temp)){
				try{
					jo = new JSONObject(temp);
				}catch(Exception e){
					i_resultcode = 2;
					if(appContext.getLanguage().equals("en")){
						s_resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError_en);
					}else{
						s_resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError);
					}
				}
			}else{
				i_resultcode = 1;
				if(appContext.getLanguage().equals("en")){
					s_resultmessage = getResources().getString(R.string.T_Error_Message_NoJsonContent_en);
				}else{
					s_resultmessage = getResources().getString(R.string.T_Error_Message_NoJsonContent);
				}
			}
			
			if(i_resultcode!=0){
				ifok = false;
				WCBHandlerCallback(pAction,i_resultcode,s_resultmessage,"",pCallbackFunName);
			}
		}
		
		if(ifok){
			if (pAction == 1) {WCBHandler_SaveUserInfo(pAction,pCallbackFunName,jo);}
			if (pAction == 2) {WCBHandler_SetLangage(pAction,pCallbackFunName,jo);}
			if (pAction == 3) {WCBHandler_SaveActivityContent(pAction,pCallbackFunName,jo);}
			if (pAction == 4) {WCBHandler_DownloadAContentFiles(pAction,pCallbackFunName,jo);}
			if (pAction == 5) {WCBHandler_GetPhotoFromPhotoGallery(pAction,pCallbackFunName,jo);}
			if (pAction == 6) {WCBHandler_GetPhotoFromCamera(pAction,pCallbackFunName,jo);}
			if (pAction == 7) {WCBHandler_Record(pAction,pCallbackFunName,jo);}
			if (pAction == 8) {WCBHandler_StopRecord(pAction,pCallbackFunName,jo);}
			if (pAction == 9) {WCBHandler_DeleteFiles(pAction,pCallbackFunName,jo);}
			if (pAction == 10) {WCBHandler_CheckAContent(pAction,pCallbackFunName,jo);}
			if (pAction == 11) {WCBHandler_UploadAContentFiles(pAction,pCallbackFunName,jo);}
			if (pAction == 12) {WCBHandler_UploadAContent(pAction,pCallbackFunName,jo);}
			if (pAction == 13) {WCBHandler_PlayAudio(pAction,pCallbackFunName,jo);}
			if (pAction == 14) {WCBHandler_PauseAudio(pAction,pCallbackFunName,jo);}
			if (pAction == 15) {WCBHandler_StopAudio(pAction,pCallbackFunName,jo);}
			if (pAction == 16) {WCBHandler_GetBrowserInfo(pAction,pCallbackFunName,jo);}
			if (pAction == 17) {WCBHandler_ScanQRCodeLogin(pAction,pCallbackFunName,jo);}
			if (pAction == 18) {WCBHandler_RemoveAContentFiles(pAction,pCallbackFunName,jo);}
			if (pAction == 19) {WCBHandler_EditActivityResourcePhoto(pAction,pCallbackFunName,jo);}
			if (pAction == 20) {WCBHandler_UserLogout(pAction,pCallbackFunName,jo);}
			if (pAction == 22) {WCBHandler_NetWorkisconnected(pAction,pCallbackFunName,jo);}
			if (pAction == 25) {WCBHandler_OpenRecordMenu(pAction,pCallbackFunName,jo);}
			if (pAction == 26) {WCBHandler_Captrue(pAction,pCallbackFunName,jo);}
			if (pAction == 30) {WCBHandler_ReadContentBgXMLData(pAction,pCallbackFunName,jo);}
		}
	}
	private void WCBHandlerCallback(int pAction,int pResultCode,String pResultMessage,String pJsonContent,String pCallbackFunName){
		System.out.println("WCBHandlerCallback_pAction:"+pAction);
		System.out.println("WCBHandlerCallback_pResultCode:"+pResultCode);
		System.out.println("WCBHandlerCallback_pResultMessage:"+pResultMessage);
		System.out.println("WCBHandlerCallback_pJsonContent:"+pJsonContent);
		System.out.println("WCBHandlerCallback_pCallbackFunName:"+pCallbackFunName);
		
		String temp="";
		if (!StringUtils.isEmptyWithNull(pJsonContent)) {
			temp = MyUtils.createTwoBase64(pJsonContent);
	    }
		wv_browser.loadUrl("javascript:bapiStartActionCallback(" + String.valueOf(pAction) + "," + String.valueOf(pResultCode) + "," + "'" + pResultMessage + "'" + "," + "'"+temp+"'"+", '" + pCallbackFunName + "')");
	}
	
	private void WCBHandler_SaveUserInfo(int pAction,String pCallbackFunName,JSONObject pJsonObject){
		try{
			String userid = pJsonObject.getString("user_id");
			String username = pJsonObject.getString("username");
			String password = pJsonObject.getString("password");
			int signedstatus = pJsonObject.getInt("stay_signed_in");	
			MyResult myrs = appContext.saveUserInfo(userid,username,password,signedstatus);
			WCBHandlerCallback(pAction,myrs.getResultCode(),myrs.getResultMessage(),myrs.getResultContent(),pCallbackFunName);
		}catch(Exception e){
			int resultcode = 2;
			String resultmessage = "";
			if(appContext.getLanguage().equals("en")){
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError_en);
			}else{
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError);
			}
			WCBHandlerCallback(pAction,resultcode,resultmessage,"",pCallbackFunName);
		}
	}	
	
	private void WCBHandler_SetLangage(int pAction,String pCallbackFunName,JSONObject pJsonObject){
		try{
			String userid = pJsonObject.getString("user_id");
			int lan = pJsonObject.getInt("lan");	
			MyResult myrs = appContext.setLangage(userid,lan);
			
			NetstateReceiver.setLang(appContext.getLanguage());

			WCBHandlerCallback(pAction,myrs.getResultCode(),myrs.getResultMessage(),myrs.getResultContent(),pCallbackFunName);
		}catch(Exception e){
			int resultcode = 2;
			String resultmessage = "";
			if(appContext.getLanguage().equals("en")){
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError_en);
			}else{
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError);
			}
			WCBHandlerCallback(pAction,resultcode,resultmessage,"",pCallbackFunName);
		}
	}	
	
	private void WCBHandler_SaveActivityContent(int pAction,String pCallbackFunName,JSONObject pJsonObject){
		MyResult myrs;
		try{
			System.out.println("returndata==========="+":"+pJsonObject);
			int acontent_id = pJsonObject.getInt("acontent_id");
			int activity_id = pJsonObject.getInt("activity_id");
			int assignment_id = pJsonObject.getInt("assignment_id");
			int user_id = pJsonObject.getInt("user_id");
			int ctype = pJsonObject.getInt("ctype");
			String mark_user_id = pJsonObject.getString("mark_user_id");
			int mark_acontent_id = pJsonObject.getInt("mark_acontent_id");
			
			appContext.getMyAppGlobal().setMyActivityID(activity_id);
			appContext.getMyAppGlobal().setAcContentID(acontent_id);
			appContext.getMyAppGlobal().setAcAssignmentID(assignment_id);
			
			String content = pJsonObject.getString("content");
			String lastupdatetime = pJsonObject.getString("lastupdatetime");
			
			myrs = appContext.saveActivityContent(acontent_id,activity_id,assignment_id,user_id,ctype,content,lastupdatetime,mark_user_id,mark_acontent_id);
			
			WCBHandlerCallback(pAction,myrs.getResultCode(),myrs.getResultMessage(),myrs.getResultContent(),pCallbackFunName);
		}catch(Exception e){
			int resultcode = 2;
			String resultmessage = "";
			if(appContext.getLanguage().equals("en")){
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError_en);
			}else{
				resultmessage = getResources().getString(R.string.T_Error_Message_JsonContentError);
			}
			WCBHandlerCallback(pAction,resultcode,resultmessage,"",pCallbackFunName);
		}
	
	}
	
	private static final int MyHandler_WCB = 1;
	private class MyData{
		int Action;
		String JsonContent;
		String CallbackFunName;
	}
	private Handler MyHandler = new Handler() {
         @Override
		public void handleMessage(Message msg) {
             switch (msg.what) {
             //WCB调用
             case MyHandler_WCB: 
            	 MyData md = (MyData) msg.obj;
            	 WCBHandler(md.Action,md.JsonContent,md.CallbackFunName);
                 break;
             default:
                 break;
             }
         }
	};
	
}
