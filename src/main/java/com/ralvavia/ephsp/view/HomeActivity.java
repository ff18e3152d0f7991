/*
 * Hosts a WebView that loads the client's local HTML pages and acts as their native bridge. The
 * page calls bapiStartAction on the object registered as Android; the call is posted to MyHandler,
 * so WCBHandler runs on the main thread. WCBHandler checks and decodes the request and dispatches
 * on the action number to one WCBHandler_ method. Each method answers through WCBHandlerCallback,
 * which loads a javascript: URL calling bapiStartActionCallback. The answer comes either at once
 * or later, from a worker thread, a downloader, an uploader, an AudioView listener or HandlerIN
 * when the screen resumes. Shared state lives in the application context and its app global,
 * notably the current ids and the SysRec that deferred answers read back.
 */
package com.ralvavia.ephsp.view;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralvavia.ephsp.AppContext;
import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.common.DBHelperUtils;
import com.ralvavia.ephsp.common.MyEnums;
import com.ralvavia.ephsp.common.MyFile;
import com.ralvavia.ephsp.common.MyUtils;
import com.ralvavia.ephsp.common.ScreenShot;
import com.ralvavia.ephsp.common.StringUtils;
import com.ralvavia.ephsp.common.UIHelper;
import com.ralvavia.ephsp.common.download.MultiFilesDownloader;
import com.ralvavia.ephsp.common.upload.HttpMultipartPost;
import com.ralvavia.ephsp.model.AContent;
import com.ralvavia.ephsp.model.AppGlobal;
import com.ralvavia.ephsp.model.MyResult;
import com.ralvavia.ephsp.model.NetstateReceiver;
import com.ralvavia.ephsp.model.SysRec;
import com.ralvavia.ephsp.model.URLs;
import com.ralvavia.ephsp.view.cv.AudioView;
import com.ralvavia.ephsp.view.cv.PW_Recorder;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

/*
	该程序是提供给网页的MobileClient端主程序
*/
/**
 * Screen that hosts the page's WebView and answers its requests. Each WCBHandler_ method takes the
 * page's action number, the name of the JS callback and the request JSON, and answers through
 * WCBHandlerCallback. Result code 0 is success, 2 is unreadable request data and 3 is a failed
 * download.
 */
public class HomeActivity extends BaseActivity{
	private static ExecutorService LIMITED_TASK_EXECUTOR;
	private static ExecutorService SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
	private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
	/**
	 * The single WebView that every page and every answer goes through. It is set in initView, so
	 * bridge calls and callbacks only work after onCreate has run.
	 */
	private WebView wv_browser ;
	private Dialog customDialog = null;
	private WebChromeClient mychromeClient;
	/**
	 * Counts the HandlerIN passes made while logged in. Only the pass that raises it to 1 loads a
	 * start page; every later pass looks for a pending media answer instead. WCBHandler_UserLogout
	 * resets it to 0.
	 */
	private int c_viewappear = 0;
	public PopupWindow pw_recorder;
	private RelativeLayout record_content,Waring_Menu;
	public EditText Focus_textinput;
	public TextView hint_content,AlertDialog_title;
	/**
	 * Non-null only while the recorder view sits in record_content. WCBHandler_OpenRecordMenu
	 * creates it, and the closepage and del_audio_record listeners set it back to null. The
	 * record, stop-record and audio handlers dereference it, so they need OpenRecordMenu to have
	 * run first.
	 */
	private AudioView av_myaudio;
	/**
	 * Holds the latest downloader from either download handler. HandlerBack asks it whether a
	 * download is running. A new download replaces it, and nothing here sets it back to null.
	 */
	private MultiFilesDownloader mfdl = null;
	/**
	 * Holds the latest uploader created by WCBHandler_UploadAContentFiles; each upload request
	 * replaces it.
	 */
	private HttpMultipartPost mful = null;
	private Button btn_test,btn_confirm,btn_confirm_en;
	private InputMethodManager imm;
	/**
	 * Cached from appContext in initView and refreshed by WCBHandler_SetLangage. Comparing it with
	 * "en" picks between the English resource strings and the default ones. Several branches read
	 * appContext.getLanguage() directly instead of this field.
	 */
	private String language;
	
	/**
	 * Exposed to page JavaScript under the name Android. The WebView calls its methods on a
	 * background thread, not the main thread, so bapiStartAction only packs its arguments and
	 * posts them to MyHandler.
	 */
	public class WebAppInterface {
	    Context context;

	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context pContext) {
	        context = pContext;
	    }

	    /**
	     * Takes the action, the JSON text and the callback name, and hands them to WCBHandler in
	     * that same order. If MyHandler is null the call is dropped and the page gets no answer.
	     */
	    @JavascriptInterface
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
	
	/**
	 * Back is always consumed and handed to HandlerBack, so it never finishes the activity. Every
	 * other key gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				HandlerBack();
				return true;
			}			
			return super.onKeyDown(keyCode, event);
	}
 
	/**
	 * initView must run before initListener, which attaches listeners to the views initView looked
	 * up. Both must run before onResume, whose HandlerIN loads the first page into wv_browser.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.al_home, null);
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
	/**
	 * HandlerIN runs on every resume, the first one included. That is how both the start page and
	 * the answers from screens opened by the bridge reach the page.
	 */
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
	/**
	 * When the activity is reused for a launch by another app and App_IFCallByOther is set, the
	 * redirect page is loaded. onPageFinished then passes that app's post data to the page.
	 */
	@Override
	protected void onNewIntent(Intent intent) { 
	    super.onNewIntent(intent);
		if(appContext.App_IFCallByOther){
			wv_browser.loadUrl("file://" + AppGlobal.SD_AContentPath + "ephspclient/view/activity/redirect.html");
		}
	}
	/**
	 * Pins the orientation to a landscape mode that matches the current rotation. Rotations 0 and
	 * 270 give landscape, and 90 and 180 give reverse landscape; for example, a device at
	 * ROTATION_90 is locked to SCREEN_ORIENTATION_REVERSE_LANDSCAPE. The framework calls this only
	 * for configuration changes the manifest lets the activity handle itself.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int o = this.getWindowManager().getDefaultDisplay().getRotation();
		if (o == Surface.ROTATION_0) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (o == Surface.ROTATION_90) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else if (o == Surface.ROTATION_180) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else if (o == Surface.ROTATION_270) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	/**
	 * Runs from onResume. It first dismisses any progress dialog left from earlier. A user who is
	 * not logged in is sent to the login screen and this activity finishes. Otherwise the first
	 * pass loads a start page, and later passes deliver a pending media answer to the page.
	 */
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
		// Login is checked on every resume, so a session that ended elsewhere sends the user back
		// to the login screen from here.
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
				
				// This dialog stays up until onPageFinished dismisses it, after the start page
				// below has loaded.
				if(language.equals("en")){
					progressDialog = ProgressDialog.show(HomeActivity.this, "", getResources().getString(R.string.loading_connectserver_en), true, false);
				}else{
					progressDialog = ProgressDialog.show(HomeActivity.this, "", getResources().getString(R.string.loading_connectserver), true, false);
				}
				// When another app started this screen, the redirect page loads instead of a start
				// page, and onPageFinished forwards that app's post data.
				if(appContext.App_IFCallByOther){
					wv_browser.loadUrl("file://" + AppGlobal.SD_AContentPath + "ephspclient/view/activity/redirect.html");
				}else{
					//初始化启动页面
					 if(appContext.getCurrentUser().get_usertype()==1){
						 // User type 1 loads the teacher page. Any other type, including 0, falls
						 // to the student page below.
						 wv_browser.loadUrl("file://" + AppGlobal.SD_AContentPath + "ephspclient/view/activity/activity_manager_teacher.html");
					 	}else{
					 		wv_browser.loadUrl("file://" + AppGlobal.SD_AContentPath + "ephspclient/view/activity/activity_manager_student.html");
					 	}
				}
			}else{
				// A SysRec whose MediaRec flag is 1 holds a result for the page;
				// WCBHandler_ScanQRCodeLogin stores its SysRec with the flag already set. The flag
				// is cleared before the answer is built, so a further resume does not send the
				// same answer twice.
				if(appContext.getMyAppGlobal().getMySysRec()!=null){
					if(appContext.getMyAppGlobal().getMySysRec().getMediaRec()==1){
						appContext.getMyAppGlobal().getMySysRec().setMediaRec(0);			
						String myjsoncontent = "";
						String myresult = appContext.getMyAppGlobal().getMySysRec().getAnswer();
						// For every action except QR login, the reply is the SysRec answer under
						// fn plus the pixel size of the file at getFilePath. inJustDecodeBounds
						// reads only the image header, so the bitmap itself is never loaded. An
						// example reply is {"fn":"a.png","w":"640","h":"480"}, with width and
						// height sent as strings. If the file cannot be decoded, both sizes come
						// out as -1.
						if(appContext.getMyAppGlobal().getMySysRec().getAction()!=MyEnums.BAPI_ScanQRCodeLogin){
							//构建JsonContent
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(appContext.getMyAppGlobal().getMySysRec().getFilePath(),options);
							System.out.println("Bitmap Width == " + options.outWidth);
							System.out.println("Bitmap Height == " + options.outHeight);
							myjsoncontent = "{\"fn\":\""+myresult+"\",\"w\":\""+String.valueOf(options.outWidth)+"\",\"h\":\""+String.valueOf(options.outHeight)+"\"}";
							System.out.println("myjsoncontent---------"+myjsoncontent);
							}else{
								// QR login replies with the scanned text, which JSONObject.quote
								// quotes and escapes, as {"result":"..."}.
								myjsoncontent = "{\"result\":"+JSONObject.quote(myresult)+"}";
							}
						// The result code is the SysRec's MyStat rather than a fixed 0, so the
						// screen that filled the SysRec decides success or failure.
						WCBHandlerCallback(appContext.getMyAppGlobal().getMySysRec().getAction(),appContext.getMyAppGlobal().getMySysRec().getMyStat(),"",myjsoncontent,appContext.getMyAppGlobal().getMySysRec().getCallbackFunName());
					}
				}
			}
		}
	}
	/**
	 * Back has three outcomes. A showing progress dialog is dismissed. Otherwise, while the latest
	 * downloader reports a running download, nothing happens. Otherwise the soft keyboard is
	 * hidden. Back never leaves the screen.
	 */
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
	/**
	 * Hides the keyboard for the WebView's window and then for the focus field. Any exception,
	 * such as a null field before initView has run, is swallowed, so callers go on regardless.
	 */
	private void HideAllKeyboard(){
		 try{
			 imm.hideSoftInputFromWindow(wv_browser.getWindowToken(), 0);
			 imm.hideSoftInputFromWindow(Focus_textinput.getWindowToken(), 0);
		 }
		 catch(Exception e){
			 
		 }
	}
	
	/**
	 * Reads the language first because later code compares it with "en". The WebView gets the
	 * app's user agent, JavaScript and the Android bridge object. addJavascriptInterface takes
	 * effect on the next page load, so it has to come before any loadUrl.
	 */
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
			// The test button is hidden, so the recorder popup it opens is not reachable from the
			// layout.
			btn_test.setVisibility(View.GONE);
			AlertDialog_title = (TextView) findViewById(R.id.AlertDialog_title);
			btn_confirm_en = (Button) findViewById(R.id.btn_confirm_en);
			btn_confirm = (Button) findViewById(R.id.btn_confirm);
	}
	private void initValue() {
		
	}
	/**
	 * Attaches the WebView client and the button listeners. Every view it touches must already
	 * have been looked up by initView.
	 */
	private void initListener() {
		 wv_browser.setWebViewClient(new WebViewClient() {
			 
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            	// The client's own pages and the app's servers stay here with the bridge; other sites open in the browser.
	            	Uri uri = Uri.parse(url);
	            	// Only the file scheme or an exact host match keeps a URL in this WebView; the
	            	// scheme is not checked for the two hosts. A subdomain of URLs.IP does not
	            	// match and opens in an outside viewer. Returning true in both branches tells
	            	// the WebView that the app handled the URL itself.
	            	if ("file".equals(uri.getScheme()) || URLs.IP.equals(uri.getHost()) || "sharingsystem.example".equals(uri.getHost())) {
	            		wv_browser.loadUrl(url);
	            	} else {
	            		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	            	}
	                return true;
	            }
	            @Override
	            public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            	// The background is set to color 0, fully transparent, as each page starts, so
	            	// the layout behind the WebView shows until the page draws.
	            	wv_browser.setBackgroundColor(0);
	                super.onPageStarted(view, url, favicon);
	            }
	            @Override
	            public void onPageFinished(WebView view, String url) {
	                super.onPageFinished(view, url);
	                // The WebView is made visible only once a page has finished loading. Any
	                // progress dialog still showing is dismissed at the same point.
	                wv_browser.setVisibility(View.VISIBLE);
	                if(progressDialog!=null){
	                	progressDialog.dismiss();
	            	}
	                // After the redirect page loads, the other app's post data is decoded, every
	                // copy of a fixed marker text is removed, and the data is encoded again. It is
	                // then passed to the page's wapiStartAction under WAPI_HandleAppCall. The flag
	                // is cleared only after that load call, so an exception leaves it set for the
	                // next page finish.
	                if(appContext.App_IFCallByOther){
	                	if(!StringUtils.isEmptyWithNull(appContext.App_CallByOther_PostData)){
							try {
								String s_pd = MyUtils.getTwoBase64(appContext.App_CallByOther_PostData);
								s_pd = s_pd.replace("pd_ephsp", "");
								String temp = MyUtils.createTwoBase64(s_pd);
								wv_browser.loadUrl("javascript:wapiStartAction("+MyEnums.WAPI_HandleAppCall+",'"+temp+"')");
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
			public void onClick(View v) {
				test();
			}
		});		
		
		// Both confirm buttons only hide the warning overlay; show_warning_menu decides which one
		// of them is visible.
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Waring_Menu.setVisibility(View.GONE);
			}
		});
		
		btn_confirm_en.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
	/**
	 * Runs on the main thread from MyHandler. The request arrives encoded in the same scheme
	 * WCBHandlerCallback uses for replies, so getTwoBase64 decodes it before parsing. Actions that
	 * need JSON but get an empty request answer code 1, and text that does not parse answers code
	 * 2; in both cases no handler runs.
	 */
	private void WCBHandler(int pAction,String pJsonContent,String pCallbackFunName){
		boolean ifneedjsoncontent = true;
		boolean ifok = true;
		String temp="";
		if (!StringUtils.isEmptyWithNull(pJsonContent)) {
			temp = MyUtils.getTwoBase64(pJsonContent);
		}
		JSONObject jo = null;
		
		// These actions ignore the request body, so jo stays null for them and their handlers do
		// not read it. An action number that matches no line below gets no answer at all.
		if(pAction == MyEnums.BAPI_GetBrowserInfo||pAction == MyEnums.BAPI_ScanQRCodeLogin||pAction == MyEnums.BAPI_UserLogout||pAction == MyEnums.BAPI_DownloadAContentFiles||pAction == MyEnums.BAPI_RemoveAContentFiles||pAction == MyEnums.BAPI_NetWorkisconnected||pAction == MyEnums.BAPI_Captrue||pAction == MyEnums.BAPI_ReadContentBgXMLData){
			ifneedjsoncontent = false;
		}
		if(ifneedjsoncontent){
			int i_resultcode = 0;
			String s_resultmessage = "";
			// For example, BAPI_SaveUserInfo with an empty body answers (action, 1, no-content
			// message, '', callback), and WCBHandler_SaveUserInfo never runs.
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
		
		// The chain has no else, so each action constant is tested in turn; a request runs one
		// handler as long as the constants differ.
		if(ifok){
			if (pAction == MyEnums.BAPI_SaveUserInfo) {WCBHandler_SaveUserInfo(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_SetLangage) {WCBHandler_SetLangage(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_SaveActivityContent) {WCBHandler_SaveActivityContent(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_DownloadAContentFiles) {WCBHandler_DownloadAContentFiles(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_GetPhotoFromPhotoGallery) {WCBHandler_GetPhotoFromPhotoGallery(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_GetPhotoFromCamera) {WCBHandler_GetPhotoFromCamera(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_Record) {WCBHandler_Record(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_StopRecord) {WCBHandler_StopRecord(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_DeleteFiles) {WCBHandler_DeleteFiles(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_CheckAContent) {WCBHandler_CheckAContent(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_UploadAContentFiles) {WCBHandler_UploadAContentFiles(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_UploadAContent) {WCBHandler_UploadAContent(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_PlayAudio) {WCBHandler_PlayAudio(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_PauseAudio) {WCBHandler_PauseAudio(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_StopAudio) {WCBHandler_StopAudio(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_GetBrowserInfo) {WCBHandler_GetBrowserInfo(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_ScanQRCodeLogin) {WCBHandler_ScanQRCodeLogin(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_RemoveAContentFiles) {WCBHandler_RemoveAContentFiles(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_EditActivityResourcePhoto) {WCBHandler_EditActivityResourcePhoto(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_UserLogout) {WCBHandler_UserLogout(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_NetWorkisconnected) {WCBHandler_NetWorkisconnected(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_OpenRecordMenu) {WCBHandler_OpenRecordMenu(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_Captrue) {WCBHandler_Captrue(pAction,pCallbackFunName,jo);}
			if (pAction == MyEnums.BAPI_ReadContentBgXMLData) {WCBHandler_ReadContentBgXMLData(pAction,pCallbackFunName,jo);}
		}
	}
	/**
	 * Every answer goes through here. A non-empty JSON reply is encoded with createTwoBase64 so it
	 * fits inside the single-quoted argument; an empty one is sent as ''. WebView calls must be
	 * made on the main thread, which is why the thread-based handlers post back through a Handler
	 * first. Example: action 7, code 0, empty message and body, and callback cb load
	 * javascript:bapiStartActionCallback(7,0,'','', 'cb').
	 */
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
	
	/**
	 * All four keys are required. getString and getInt throw on a missing key, and any exception,
	 * including one from saveUserInfo, is answered as code 2. On success the reply passes on
	 * saveUserInfo's own code, message and content.
	 */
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
	
	/**
	 * After setLangage, the language is read back from appContext and copied into NetstateReceiver
	 * and the cached field, so messages built later use the new choice. A missing user_id or lan
	 * answers code 2.
	 */
	private void WCBHandler_SetLangage(int pAction,String pCallbackFunName,JSONObject pJsonObject){
		try{
			String userid = pJsonObject.getString("user_id");
			int lan = pJsonObject.getInt("lan");	
			MyResult myrs = appContext.setLangage(userid,lan);
			
			NetstateReceiver.setLang(appContext.getLanguage());
			language = appContext.getLanguage();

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
	
	/**
	 * The activity, content and assignment ids are stored in the app global before saving.
	 * DownloadAContentFiles, UploadAContentFiles, DeleteFiles, Captrue and the photo handlers read
	 * them from there rather than from their own requests. The ids are stored even if content or
	 * lastupdatetime turns out to be missing and code 2 is returned.
	 */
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
	
	/**
	 * The only message type MyHandler acts on; any other what value is ignored.
	 */
	private static final int MyHandler_WCB = 1;
	/**
	 * Carries one bridge call from the JavaScript thread to the main thread.
	 */
	private class MyData{
		int Action;
		String JsonContent;
		String CallbackFunName;
	}
	/**
	 * Built by the no-argument constructor while the activity is constructed on the main thread,
	 * so it is bound to the main looper and handleMessage runs there.
	 */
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
	

    /*
    Function:WCBHandler_DownloadAContentFiles
	Description:下载作业文件（下载阶段）		
     */
    private void WCBHandler_DownloadAContentFiles(int pAction, String pCallbackFunName, JSONObject pJsonObject){
        // Works in two stages. A worker thread asks the server for the file list, then the main
        // thread hands that list to a MultiFilesDownloader. The ids come from the app global and
        // the current user, not from the request. The progress dialog shown here is dismissed when
        // the list arrives, and the downloader then gets its own title and message.
        try
        {
            //获取Ac信息
            final int acontent_id = appContext.getMyAppGlobal().getAcContentID();
            final int activity_id = appContext.getMyAppGlobal().getMyActivityID();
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
                    // Code 0 with files starts the downloader, and its listener answers later.
                    // Code 0 with an empty or null list answers success at once. Any other code,
                    // including 1 from a failed request, is passed on with its message.
                    switch (result.getResultCode()) {
                        case 0:{

                            final ArrayList<MyFile> dilist = appContext.FormatAContentFileList(result.getResultJsonArray(),acontent_id,activity_id,user_id,usertype);
                            System.out.println("dilist:" + dilist);
                            if(dilist != null && dilist.size() > 0) {
                                mfdl = new MultiFilesDownloader(HomeActivity.this,dilist);
                                mfdl.setMylan(appContext.getLanguage());
                                // The listener is attached before execute, so it is in place when
                                // the download starts.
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
                        default:
                            WCBHandlerCallback(f_action,result.getResultCode(),result.getResultMessage(),"",f_callbackfunname);
                            break;
                    }
                }
            };
            //建立线程
            new Thread() {
                // apiGetDownLoadFileList runs off the main thread. Any exception becomes a
                // MyResult with code 1 and the exception text, so the handler always receives a
                // result to act on.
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
        // Stores a SysRec describing the request and opens the SysRec screen; nothing is answered
        // here. HandlerIN answers on the next resume with this SysRec's action and callback. Only
        // file_img_maxsize is read from the request, and a missing key gives code 2.
        // setMyActivityID writes back the value just read, so the global stays the same. The only
        // difference from the camera handler is setIFUseMediaLibrary(1).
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
        // Same as the gallery handler except that IFUseMediaLibrary is left unset, which is what
        // tells the two requests apart in the stored SysRec.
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
        // Unlike the photo requests, the ids come from the request JSON. The SysRec is stored
        // before the busy checks, so even a refused request replaces the one the AudioView
        // listeners read. A recording in progress answers 3 and playback answers 4, checked in
        // that order. A successful start sends nothing now; recordComplete or recordFailed answers
        // later.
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
                // Only a failed start is answered here; its code and message come from
                // startRecord.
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
        // The file name is joined to the content folder, and both paths are made canonical. A name
        // that resolves outside that folder, such as ../x, throws and answers code 3, as does any
        // other failure here. A file that does not exist still answers 0. The reply echoes the
        // request id.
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
                // The separator is appended before comparing, so a sibling folder whose name
                // starts with the same text, such as dir2 beside dir, does not pass. An empty fn
                // resolves to the folder itself and is refused too.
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
        // Answers 3 when the stored files reach file_maxsize bytes, 4 when the drawings reach
        // draw_maxsize, and 0 otherwise. The file check comes first, so a request over both limits
        // gets 3. Reaching a limit exactly already fails, because the test is >=. assignment_id is
        // read only so that its absence fails with code 2.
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
        // Collects the local files for the stored content and uploads them with HttpMultipartPost.
        // The uploader's listener answers later: 0 on completion, 3 with an empty message on
        // failure. With no files it answers 0 at once. The request JSON is read only after
        // execute, to choose the progress message.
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
                // The flags are tested in the order if_stop, if_submit, if_enforce. For example,
                // {"if_stop":0,"if_submit":1,"if_enforce":0} shows the submit hint. A missing key
                // at any step leaves the title set and the message unset, and the upload still
                // runs.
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
        // Sends the stored content record to the server on a worker thread. Without a network it
        // answers 3 at once. Otherwise the keyboard is hidden and a progress dialog shown. The
        // thread's result, or code 4 with the exception text on any failure, reaches the page
        // through a Handler created here on the main thread.
        try
        {
            //获取Ac信息
            final String user_id = appContext.getCurrentUser().getID();
            final int acontent_id = appContext.getMyAppGlobal().getAcContentID();
            // type is read before the network check, so a request missing it gets code 2 even when
            // offline.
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
                    // The record is looked up by the content id that SaveActivityContent stored.
                    // Both the lookup and the server call run off the main thread.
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
			// All three keys must be present even though only id is kept in the SysRec. A missing
			// key answers code 2 with an empty body.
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
	
	/**
	 * Same shape as WCBHandler_PauseAudio: it answers at once with stopAudio's result and the
	 * request id, for example id a"1 gives {"id" : "a\"1"}. Missing keys or a null av_myaudio
	 * answer code 2.
	 */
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
	
	
	/**
	 * Needs no request JSON and passes getBrowserInfo's result straight through.
	 */
	private void WCBHandler_GetBrowserInfo(
			int pAction, 
			String pCallbackFunName,
			JSONObject pJsonObject){
		MyResult myr = appContext.getBrowserInfo();
		WCBHandlerCallback(pAction,myr.getResultCode(), myr.getResultMessage(), myr.getResultContent(), pCallbackFunName);
	}
	
	/**
	 * Sends no answer here. SysRecActivity runs the scan for the SysRec stored with answer mode
	 * 100, and HandlerIN answers when this screen is back.
	 */
	private void WCBHandler_ScanQRCodeLogin(
			int pAction, 
			String pCallbackFunName,
			JSONObject pJsonObject){
		SysRec sr  = new SysRec();
		sr.setAction(pAction);
		sr.setCallbackFunName(pCallbackFunName);
		sr.setAnswerMode(100);
		sr.setMediaRec(1);
		appContext.getMyAppGlobal().setMySysRec(sr);
		UIHelper.showSysRec(HomeActivity.this);
	}
	
	/**
	 * Deletes the stored content's local files through appContext and passes on its result. Any
	 * exception, such as no current user, answers code 2.
	 */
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
	
	/**
	 * All four keys are read before the request's action is checked, so any missing key answers
	 * code 2 whatever action is asked. Unlike WCBHandler_DownloadAContentFiles, this downloader
	 * gets no title or message.
	 */
	private void WCBHandler_EditActivityResourcePhoto(
			int pAction, 
			String pCallbackFunName,
			JSONObject pJsonObject){
		int resultcode = 0;
		String answer = "";
		String resultmessage = "";
		
		try {
			// The request's own action: 1 downloads the images, 2 deletes them.
			int imageAction = pJsonObject.getInt("action");
			// The key is spelled "imgeurl". The page must send exactly this name.
			String imageurl = pJsonObject.getString("imgeurl");
			String imagename = pJsonObject.getString("imagename");
			int imagecount = pJsonObject.getInt("imagecount");
			// Any other request action gets no callback at all.
			if(imageAction == 1){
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
				
				
			}else if(imageAction == 2){
				// Delete answers at once with the code and message from deleteAResourcesImages and
				// no body.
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
	
	/**
	 * The result code is always 0; only the body tells the page whether a network is up.
	 */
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
		// With no ConnectivityManager, the toast is shown here and 0 is returned directly, which
		// skips the shared toast below.
		if (connectivityManager == null) {
			UIHelper.ToastMessage(this, !language.equals("en")?R.string.T_Alert_Message_NetworkNotConnect : messageIdEn);
			return 0;
		} else {
			// 获取网络连接管理的对象
			NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
			// The first network found in CONNECTED state ends the scan with 1. An empty or null
			// array falls through to 0.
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
	
	/**
	 * Builds the recorder AudioView with a listener that turns its events into page answers, hands
	 * it the request, and centres it in record_content. The view removes itself through closepage
	 * or del_audio_record, and both set av_myaudio back to null so a later call can build a new
	 * one.
	 */
	private void WCBHandler_OpenRecordMenu(
			int pAction,
			String pCallbackFunName,
			JSONObject pJsonObject){
		
		// Only one recorder view exists at a time. A call made while one is showing does nothing
		// and sends no answer.
		if(av_myaudio == null){
			av_myaudio = new AudioView(HomeActivity.this);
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
					// The file name comes from the SysRec answer, so the AudioView has to have
					// stored it before firing this event.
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
					
					// The page gets this through bapiStartActionCallback, with wapiStartAction
					// passed as the callback name and 4 as the action. closepage instead calls
					// wapiStartAction directly.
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
					
					// Statuses 0, 1 and 2 select hint texts 1, 2 and 3, in the current language.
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
					// The overlay is shown after its text is set, and only a confirm button hides
					// it again.
					Waring_Menu.setVisibility(View.VISIBLE);
					
				}
				
			});
			// The listener is set first: a request missing its keys is answered through it.
			av_myaudio.setJsonObject(pJsonObject,pAction,pCallbackFunName);
	    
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
	
	
	/**
	 * Saves a screenshot as ac_thumbnail.png in the stored content's folder. It answers 0 as soon
	 * as ScreenShot.shoot returns, whatever that call did. The folder ids come from the app global
	 * and the current user, so SaveActivityContent has to have set them.
	 */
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
		
		//执行捕获
		ScreenShot.shoot(this, filepath);
		
		WCBHandlerCallback(pAction,0,"","",pCallbackFunName);
		
	}
	
	
	private void WCBHandler_ReadContentBgXMLData(
			int pAction,
			String pCallbackFunName,
			JSONObject pJsonObject){
		
		// The XML text goes out as the reply body, so WCBHandlerCallback encodes it, and an empty
		// read is sent as ''. This is the same path HandlerIN reads.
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
	
	/**
	 * Escapes one character at a time into a StringBuilder sized with room for a few escapes.
	 */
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
					// Other control characters below 0x20, and the separators U+2028 and U+2029
					// that end a line in JavaScript source, become four-digit hex escapes. For
					// example, a tab becomes backslash u0009.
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
				// Seven keys are required. The assignment id is read from the key asign_id, so the
				// caller has to use that spelling.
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
						
						// Logged-in calls reach handleAppCall_P1 here with the decoded values.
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
	/**
	 * Builds the PW_Recorder content at the stored screen width and height and wraps it in a
	 * popup. The popup is only created here; testPoupRecorder shows it.
	 */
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
		// A focusable popup takes key events, Back included, while it is showing.
		pw_recorder.setTouchable(true);
		pw_recorder.setFocusable(true);
		// On older platform versions, a PopupWindow needs a background drawable to react to
		// outside touches and Back.
		pw_recorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_default));
		
	}
	
	
	/**
	 * Runs from the hidden test button and opens the recorder popup.
	 */
	private void test(){
		testPoupRecorder();
	}

	/**
	 * PW_GetRecorder always leaves pw_recorder non-null, so it can be shown at once.
	 * Gravity.CENTER with offsets 0 and 0 centres it in the window that holds wv_browser.
	 */
	private void testPoupRecorder(){
		PW_GetRecorder();
		pw_recorder.showAtLocation(wv_browser, Gravity.CENTER, 0, 0);
	}
}
