/*
 * Runs the sign-in screen. On every resume it checks free external storage and free memory, then
 * asks the server on a background thread for the current client content version and app version.
 * It then offers a store update, downloads and unzips new client content, or moves on to automatic
 * sign-in. Sign-in comes from typed credentials, from a scanned QR code whose account and pwd
 * fields are decrypted into the inputs, or from a user id and token in post data handed over by
 * another app. Each network call posts a MyResult to a UI-thread Handler, which dismisses the
 * shared progressDialog and branches on the result code.
 */
package com.ralvavia.ephsp.view;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavia.ephsp.AppContext;
import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.common.DeCryptQR;
import com.ralvavia.ephsp.common.MyFile;
import com.ralvavia.ephsp.common.MyUtils;
import com.ralvavia.ephsp.common.StringUtils;
import com.ralvavia.ephsp.common.UIHelper;
import com.ralvavia.ephsp.common.download.MultiFilesDownloader;
import com.ralvavia.ephsp.model.AppGlobal;
import com.ralvavia.ephsp.model.MyResult;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private ImageView iv_logo;
	private AutoCompleteTextView atv_account;
	private EditText et_password;
	private ImageView iv_password;
	private Button btn_login,btn_shutdownapp;
	private CheckBox iv_signed;
	private ImageView iv_al_login_qrcode;
	/**
	 * Auto-login choice as 0 or 1, kept in step with the checkbox and passed as the third argument
	 * to apiUserLogin.
	 */
	private int ifsigned=0;
	private String language;
	/**
	 * Set only after downloaded client content unzips. Once true, HandlerIN skips the version
	 * check and goes straight to checkhasautologin.
	 */
	private boolean ischeckupdata=false;
	/**
	 * Set when the scanner is launched, so the resume that follows its return skips the storage,
	 * memory and version checks exactly once.
	 */
	private boolean isQRCodeReturn=false;
	/**
	 * Latest downloader, kept so HandlerBack can ignore Back while it is still downloading.
	 */
	private MultiFilesDownloader mfdl=null;
	private InputMethodManager imm;
	/**
	 * Last dialog shown by HandlerIN; the next resume dismisses it first so warnings do not stack.
	 */
	private AlertDialog alert=null;
	/**
	 * Retry counter for UserLoginByID. Failures move it 0 to 1 to 2 with a retry each time, so
	 * there are three attempts in all before it resets to 0 and a toast is shown.
	 */
	private int ResetLogin_num=0;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;;
		// Back is routed to HandlerBack and never reaches super, so the default finish-on-Back
		// does not happen here; every other key gets normal handling.
		if (keyCode==KeyEvent.KEYCODE_BACK){
			
			HandlerBack();
			flag = false;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("LoginActivity");
		// Another app that starts this one hands on its post data in the extra "postdata".
		String postData = getIntent().getStringExtra("postdata");
		// Only a non-null extra switches on called-by-other mode, and the flag lives on the shared
		// appContext, not on this activity.
		if (postData != null) {
			appContext.App_IFCallByOther = true;
			appContext.App_CallByOther_PostData = postData;
		}
		View plane; 
		if ( appContext.getLanguage().equals("en")){
			plane = View.inflate(this, R.layout.al_login_en, null); 
		}else{
			plane = View.inflate(this, R.layout.al_login, null); 
		}
		this.setContentView(plane); 
		// initView must run first because initValue and initListener use the views it finds, and
		// it also caches language.
		initView();
		initValue();
		initListener();
	}
	
    @Override
    protected void onStart()
    {
    	super.onStart();
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, including the return from the scanner and from the store, so all
		// start-up checks live in HandlerIN.
		HandlerIN();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	        super.onNewIntent(intent);
	        System.out.println("aaaaaaaaaaaaaaaaaaaa");
	}
		
	  /**
     * handling the results.
     */
    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent data
    )
    {
        super.onActivityResult(
            requestCode, resultCode, data
        );
        
        // A cancelled scan does nothing. A successful scan without a non-empty "result" string
        // only shows the warning toast.
        if ( resultCode == RESULT_OK )
        {
            if ( data != null )
            {
                Bundle bundle = data.getExtras();

                if ( bundle != null )
                {
                    String msg = bundle.getString("result");

                    if ( msg != null && msg.length() != 0 )
                    {
                    	// Needs "account=", a later "&", and "pwd=". For "x?account=AB&pwd=CD" the
                    	// account text is "AB" (between "account=" and the first "&" after it) and
                    	// the password text is "CD" (everything after "pwd=" to the end, so any
                    	// trailing parameters end up in it too).
                    	if ( msg.contains("account=") && msg.contains("pwd=") && msg.indexOf("&", msg.indexOf("account=")) >= 0 ){
                    		String accountStr = msg.substring( msg.indexOf("account=") + "account=".length() , msg.indexOf(  "&", msg.indexOf("account=") )) ;
                    		
                    		atv_account.setText( DeCryptQR.decrypt( accountStr ) );
                    		
                    		String pwdStr = msg.substring( msg.indexOf("pwd=") + "pwd=".length() , msg.length()) ;
                    		et_password.setText( DeCryptQR.decrypt( pwdStr ) ); 
                    		
                    		// UserLogin still checks that both decrypted fields are non-empty
                    		// before it contacts the server.
                    		UserLogin();
                    		
                    	}else{
                    		if(language.equals("en")){
                    			UIHelper.ToastMessage(this, R.string.qr_code_warning_en);
                    		}else{
                    			UIHelper.ToastMessage(this, R.string.qr_code_warning);
                    		}
                    	}
                    }else{
                		if(language.equals("en")){
                			UIHelper.ToastMessage(this, R.string.qr_code_warning_en);
                		}else{
                			UIHelper.ToastMessage(this, R.string.qr_code_warning);
                		}
                	}
                }
            }
        }
    }
	
	private void initView(){ 
		imm = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));
		iv_logo=(ImageView) findViewById(R.id.iv_al_home_ephlogo);
		atv_account=(AutoCompleteTextView) findViewById(R.id.atv_al_login_account);
		et_password=(EditText) findViewById(R.id.et_al_login_password);
		// After this, findViewById with the layout id no longer finds the password field; the code
		// relies on the et_password reference instead.
		et_password.setId(1);
		btn_login=(Button) findViewById(R.id.btn_al_login_login);
		btn_shutdownapp=(Button)findViewById(R.id.btn_al_shutdown_app);
		iv_signed=(CheckBox) findViewById(R.id.iv_al_login_auto_login);
		iv_al_login_qrcode=(ImageView) findViewById(R.id.iv_al_login_qrcode);
		btn_login.setWidth(MyUtils.Px2Dip(LoginActivity.this, 315));
		btn_login.setHeight(MyUtils.Px2Dip(LoginActivity.this, 82));
		
		// Cached once; every later text and layout choice compares it with "en", and any other
		// value picks the default strings.
		this.language = this.appContext.getLanguage();
		if (this.language.equals("en")) {
			
		} 
	}
	
	private void initValue(){  
		// Fields are prefilled only when a user is logged in, present and has signed status 1;
		// every other path clears the checkbox and sets ifsigned to 0.
		if (appContext.isLogin() && appContext.getCurrentUser()!=null ) {
			if(appContext.getCurrentUser().getCD_SingedStatus()==1){
				if (!StringUtils.isEmptyWithNull(appContext.getCurrentUser().getUserName())) {
					atv_account.setText(appContext.getCurrentUser().getUserName());
			}
				if (!StringUtils.isEmptyWithNull(appContext.getCurrentUser().getPassword())) {
			        et_password.setText(appContext.getCurrentUser().getPassword());
			    }
				
				if(appContext.getCurrentUser().getCD_SingedStatus()==1){
					iv_signed.setChecked(true);
					ifsigned=1;
				}
				else{
					iv_signed.setChecked(false);
					ifsigned=0;
				}
			}else{
				iv_signed.setChecked(false);
				ifsigned=0;
			}
		}else{
			iv_signed.setChecked(false);
			ifsigned=0;  
		}
	}
	
	private void initListener(){
		
		et_password.addTextChangedListener(PasswordTextChangedListener);
		
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserLogin();
			}
		});
		
		btn_shutdownapp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 LinearLayout llDiag = new LinearLayout(getBaseContext());//当前线性布局 
				 
				  TextView tv =new TextView(getBaseContext());//指定TextView    
				  tv.setTextSize(20);    
				  tv.setText(language.equals("en") ? R.string.app_menu_surelogout_en : R.string.app_menu_surelogout);//指定TeatView的文字内容    
				  LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);    
				  llDiag.addView(tv, pm);//把REXTVIEW添加到主视图中    
				  llDiag.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);//指定居中显示    		 
				 
				  AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				  // The dialog cannot be cancelled. Confirm finishes only this activity, unlike
				  // Back, which goes through UIHelper.Exit.
				  builder.setCancelable(false).setView(llDiag).setPositiveButton(language.equals("en") ? R.string.confirm_en : R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							LoginActivity.this.finish();
						}
					  }) 
					  .setNegativeButton(language.equals("en") ? R.string.cancel_en : R.string.cancel, new DialogInterface.OnClickListener() {
			             public void onClick(DialogInterface dialog, int id) {
			            	 dialog.dismiss();
			             }
			          });
				  // This local alert shadows the field, so HandlerIN's dismissal on resume does
				  // not reach this dialog.
				  AlertDialog alert = builder.create();
				  alert.show();
			}
		});
		
		
		iv_al_login_qrcode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		        Intent openCameraIntent = new Intent( LoginActivity.this, CaptureActivity.class );
		        // onActivityResult does not check the request code 0, so any OK result carrying
		        // "result" is parsed as a scan.
		        openCameraIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		        startActivityForResult( openCameraIntent, 0 );
		        
		        // Set before the scanner returns, so the resume it causes skips the start-up
		        // checks while onActivityResult handles login.
		        isQRCodeReturn=true;
		        
			}
		});
		
		iv_signed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Changing the box only updates ifsigned; the choice reaches the server only
            	// through the next apiUserLogin call.
            	if(isChecked)
            	{
            		ifsigned=1;
            	}
            	else
            	{
            		ifsigned=0;
            	}
            }
        });  
	}
	
	private void HandlerBack(){
		// Back has three outcomes. A visible progress dialog is only dismissed. A running download
		// makes Back do nothing. Otherwise the keyboard is hidden and the app exits.
		if (progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		else if(mfdl!=null && mfdl.getISDownloading()){
			 
		}
		else{
			HideAllKeyboard();
			UIHelper.Exit(LoginActivity.this);
		}
	}
	
	private void HideAllKeyboard(){
		 // Any failure, for example imm not yet set, is ignored because hiding the keyboard is
		 // optional.
		 try{
			 imm.hideSoftInputFromWindow(atv_account.getWindowToken(), 0);
			 imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
		 }
		 catch(Exception e){
			 
		 }
	}

	private void HandlerIN(){
		
		if(alert!=null && alert.isShowing()){
			alert.dismiss();
		}
			
		// Consumes the scanner flag once; the checks below run again on the next ordinary resume.
		if(isQRCodeReturn)
		{
			isQRCodeReturn=false;	
		}
		else{
			// Free space is in whole MB. Below 100 MB a dialog that cannot be cancelled finishes
			// the activity on confirm, and nothing else runs on this resume.
			if(getFreeSpace()<100){
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setMessage(language.equals("en") ? R.string.device_stroge_warning_en : R.string.device_stroge_warning)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						LoginActivity.this.finish();
					}
				});
				alert = builder.create();
				alert.show();
			}
			else if(getmem_UNUSED()<10){
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setMessage(language.equals("en") ? R.string.device_memory_warning_en : R.string.device_memory_warning)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						LoginActivity.this.finish();
					}
					});
				alert = builder.create();
				alert.show();
			}else{
				System.out.println("ischeckupdata========:" + ischeckupdata);
				if(!ischeckupdata){
					final AppContext appcontext=(AppContext)(LoginActivity.this.getApplicationContext());
					// The version check runs unless this is a logout return with no caller app and
					// non-empty post data. In that case nothing further happens on this resume.
					if(appcontext.getISLogOutReturn()==false || appContext.App_IFCallByOther || appContext.App_CallByOther_PostData.equals("")){
						
						if(this.language.equals("en")){
							// Indeterminate and not cancellable; the handler below dismisses it
							// whatever result arrives.
							progressDialog = ProgressDialog.show(LoginActivity.this, "",getResources().getString(R.string.loading_connectserver_en), true, false );
						}else{
							progressDialog = ProgressDialog.show(LoginActivity.this, "",getResources().getString(R.string.loading_connectserver), true, false );
						}
						
						// Created on the UI thread, so handleMessage runs there and may show
						// dialogs and toasts.
						final Handler handler = new Handler() 
						{
							@Override
							public void handleMessage(Message msg) 
							{
								if (progressDialog != null){
									progressDialog.dismiss();
								}
								
								final MyResult result = (MyResult) msg.obj;
								if (result != null) {
									switch (result.getResultCode()) {
										case 0: {
											int newVersion = result.getResultJsonVersion();
											int newApkVersion = result.getResultJsonappVersion();
											
											String filepath=AppGlobal.SD_AContentPath+"ephspclient/ephspclient.txt";
											System.out.println("newVersion:" + newVersion);
											System.out.println("filepath:" + filepath);
											// The content version is the number before the first
											// "|" in this file; for "12|..." currVersion is 12.
											String temp=readFileData(filepath);
											int currVersion = Integer.parseInt(temp.substring(0,  temp.indexOf("|")));
											System.out.println("currVersion:" + currVersion+ "=======newVersion:"+ newVersion);
											
											// The app version name must be a plain integer for
											// this comparison to work.
											int currAppVersion=Integer.parseInt(appContext.getMyAppGlobal().getMyVersionName());
											System.out.println("currAppVersion:" + currAppVersion+ "=======newApkVersion:"+ newApkVersion);
											// An app update wins over a content update; only one
											// dialog is shown, and auto-login happens only when
											// both versions are current.
											if(currAppVersion<newApkVersion){
												AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
												builder.setMessage(language.equals("en") ? R.string.app_version_updata_en : R.string.app_version_updata)
												.setCancelable(false)
												.setPositiveButton(language.equals("en") ? R.string.confirm_en : R.string.confirm, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.dismiss();
														String appPackageName = getPackageName();
														System.out.println("=========appPackageName======" + appPackageName);
														
														// Opens the store app first and falls back to a
														// browser page when no activity handles the market
														// scheme.
														try {
														    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
														} catch (ActivityNotFoundException anfe) {
														    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
														}
													}
												});
												alert = builder.create();
												alert.show();
												
											}else if(currVersion<newVersion){
												AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
												builder.setMessage(language.equals("en") ? R.string.T_Hint_Message_DownClientFile_en : R.string.T_Hint_Message_DownClientFile)
												.setCancelable(false)
												.setPositiveButton(language.equals("en") ? R.string.confirm_en : R.string.confirm, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.dismiss();
														DownLoadEPHSPClient_Updata(result.getResultJsonDownLoadUrl());
													}
												});
												alert = builder.create();
												alert.show();
											}
											else{
												checkhasautologin();
											}
											break;
										}
										// Code 1 shows the login-failure toast. Codes other than
										// 0, 1 and -2, including a null result, only dismiss the
										// progress dialog.
										case 1:{
											if(appcontext.getLanguage().equals("en")){
											 	UIHelper.ToastMessage(LoginActivity.this, R.string.T_Alert_Message_Login_Fail_EN);
								           	}else{
								           		UIHelper.ToastMessage(LoginActivity.this, R.string.T_Alert_Message_Login_Fail);
								           	}
										 }
										 break;
										case -2:
											UIHelper.ToastMessage(LoginActivity.this, language.equals("en") ? R.string.socket_exception_error_en : R.string.socket_exception_error);
											break;
									}
								}	
							}
						}; 
	
						new Thread( ){
							@Override
							public void run() 
							{
								Message msg = new Message();
								try{
									
									// Any exception thrown in the worker becomes result code -2
									// carrying the exception text, so the handler can show the
									// connection-error toast.
									MyResult result =appContext.getEPHSPClient_updata();
									msg.obj = result;
								} catch (Exception e){
									e.printStackTrace();
									MyResult result = new MyResult();
									result.setResultCode(-2);
									result.setResultMessage( e.toString() );
									msg.obj = result;
								}
								handler.sendMessage(msg);
							}
						}.start(); 
					}
				}
				else{
					checkhasautologin();
				}
			}
		}
		
	}
	
	private void checkhasautologin(){
		// When another app's post data is present, it takes priority over a logout return and over
		// saved credentials.
		if (appContext.App_IFCallByOther && !appContext.App_CallByOther_PostData.equals("")){
			if (!appContext.getCurrentUser().equals("")){
				UserLoginByID();
			}else{
				atv_account.requestFocus();
				try
				{
					imm.showSoftInput(atv_account, InputMethodManager.RESULT_SHOWN);
					imm.toggleSoftInput(InputMethodManager.RESULT_SHOWN, InputMethodManager.HIDE_IMPLICIT_ONLY);
				} catch (Exception e){
				}
			}
		}
		else
		{
			AppContext appcontext=(AppContext)(LoginActivity.this.getApplicationContext());
			if (appcontext.getISLogOutReturn()){
				atv_account.requestFocus();
				// Cleared here so only the first resume after a logout skips auto-login.
				appcontext.setISLogOutReturn(false);
				try
				{
					imm.showSoftInput(atv_account, InputMethodManager.RESULT_SHOWN);
					imm.toggleSoftInput(InputMethodManager.RESULT_SHOWN, InputMethodManager.HIDE_IMPLICIT_ONLY);
				} catch (Exception e){
				}
			}
			else if (appcontext.getCurrentUser().getCD_SingedStatus() == 1){
				ProgressDialog logging;
				if(appcontext.getLanguage().equals("en")){
					 logging = ProgressDialog.show(LoginActivity.this, "",getResources().getString(R.string.T_Alert_Message_Logging_en), true, false );
				}else{
					 logging = ProgressDialog.show(LoginActivity.this, "",getResources().getString(R.string.T_Alert_Message_Logging), true, false );
				}
			
				// The saved credentials and checkbox are restored first because UserLogin reads
				// the fields and ifsigned when it starts.
				ifsigned=1;
				atv_account.setText(appcontext.getCurrentUser().getUserName());
				et_password.setText(appcontext.getCurrentUser().getPassword());
				iv_signed.setChecked(true);
				UserLogin();
				// UserLogin shows its own dialog while it signs in, or a toast
				logging.dismiss();
			}
			else  if(appContext.App_IFCallByOther && !appContext.App_CallByOther_PostData.equals("")){
				if (!appContext.getCurrentUser().equals("")){
					UserLoginByID();
				}else{
					atv_account.requestFocus();
					try
					{
						imm.showSoftInput(atv_account, InputMethodManager.RESULT_SHOWN);
						imm.toggleSoftInput(InputMethodManager.RESULT_SHOWN, InputMethodManager.HIDE_IMPLICIT_ONLY);
					} catch (Exception e){
					
					}
				}
			}
			else{
				System.out.println("nor_login==========");
			}
		}
	}
	
	private void UserLoginByID(){
		HideAllKeyboard();
		
		// Without a network connection there is only a toast; the retry counter is not touched.
		if (appContext.ISNetworkConnected()) {
        	//显示提示  
        	if(this.language.equals("en")){
        		progressDialog = ProgressDialog.show(LoginActivity.this, "",getResources().getString(R.string.T_Alert_Message_Logging_en), true, false );
        	}else{
        		progressDialog = ProgressDialog.show(LoginActivity.this, "",getResources().getString(R.string.T_Alert_Message_Logging), true, false );
        	}
       	
			final Handler handler = new Handler() 
			{
				@Override
				public void handleMessage(Message msg) 
				{
					//隐藏提示
					if (progressDialog != null)
						progressDialog.dismiss();
					
					MyResult result = (MyResult) msg.obj;
					if (result != null) {
						switch (result.getResultCode()) {
							case 0: {
								UIHelper.ShowHome(LoginActivity.this);
								
								LoginActivity.this.finish();
								break;
							}
							case -1: {
									// Codes -1 and 1 retry the whole call, each time with a new
									// progress dialog. At the third failure the counter resets and
									// the failure toast is shown.
									if (ResetLogin_num>=2){
										ResetLogin_num=0;
										if(LoginActivity.this.language.equals("en")){
											UIHelper.ToastMessage(LoginActivity.this, R.string.otherapp_calllogin_fail_en);
										}else{
											UIHelper.ToastMessage(LoginActivity.this, R.string.otherapp_calllogin_fail);
										}
									}
									else{
										ResetLogin_num++;
										UserLoginByID();
									}
									break;
							}
							case 1:
							 {
								if (ResetLogin_num>=2){
									ResetLogin_num=0;
									if(LoginActivity.this.language.equals("en")){
										UIHelper.ToastMessage(LoginActivity.this, R.string.otherapp_calllogin_fail_en);
									}else{
										UIHelper.ToastMessage(LoginActivity.this, R.string.otherapp_calllogin_fail);
									}
								}
								else{
									ResetLogin_num++;
									UserLoginByID();
								}
								break;
							 }
							// Connection errors are not retried and leave ResetLogin_num
							// unchanged.
							case -2: {
									if(LoginActivity.this.language.equals("en")){
										UIHelper.ToastMessage(LoginActivity.this, R.string.socket_exception_error_en);
									}else{
										UIHelper.ToastMessage(LoginActivity.this, R.string.socket_exception_error);
									}
									
									break;
							}
						}
					}	
				}
			}; 

			new Thread( ){
				@Override
				public void run() 
				{
					Message msg = new Message();
					try{
						String s_userid="";
						String s_token="";
						try{
							
							 // The post data is decoded by MyUtils.getTwoBase64, the "pd_ephsp"
							 // marker is removed, and the rest is parsed as JSON with user_id and
							 // token. A parse error is only logged, and the login is then
							 // attempted with empty strings.
							 JSONObject jo = new JSONObject(MyUtils.getTwoBase64(appContext.App_CallByOther_PostData).replace("pd_ephsp", ""));															
					         if (jo!=null){	
					        	s_userid=jo.getString("user_id");
								s_token=jo.getString("token");
					         }
					         
					    }catch (Exception e) {
					    	e.printStackTrace();
				    	}
						// Passes 0 as the sign-in flag, so this path never asks for auto-login.
						MyResult result =appContext.apiUserLoginByID(s_userid,s_token,0);  
						msg.obj = result;
					} catch (Exception e){
						e.printStackTrace();
						MyResult result = new MyResult();
						result.setResultCode(-2);
						result.setResultMessage( e.toString() );
						msg.obj = result;
					}
					handler.sendMessage(msg);
				}
			}.start();
		}
		else
		{
			if(LoginActivity.this.language.equals("en")){
				UIHelper.ToastMessage(LoginActivity.this, R.string.T_Alert_Message_NetworkNotConnect_en);
			}else{
				UIHelper.ToastMessage(LoginActivity.this,R.string.T_Alert_Message_NetworkNotConnect);
			}
		}
	}
	
	private void UserLogin(){
		if (appContext.ISNetworkConnected()) {
			// CheckLoginInfo shows its own toast on empty input, so a false result needs no
			// further message here.
			if (CheckLoginInfo()) {
				System.out.println("login...");
				//显示提示  
				if(this.language.equals("en")){
					progressDialog = ProgressDialog.show(LoginActivity.this, "",getResources().getString(R.string.T_Alert_Message_Logging_en), true, false );
				}else{
					progressDialog = ProgressDialog.show(LoginActivity.this, "",getResources().getString(R.string.T_Alert_Message_Logging), true, false );
				}
			
				final Handler handler = new Handler() 
				{
					@Override
					public void handleMessage(Message msg) 
					{
						//隐藏提示 
						if (progressDialog != null){
							System.out.println("progressDialog:" + progressDialog);
							progressDialog.dismiss();
						}
						
						MyResult result = (MyResult) msg.obj;
						if (result != null) {
							switch (result.getResultCode()) {
								case 0: {
									UIHelper.ShowHome(LoginActivity.this);
									
									LoginActivity.this.finish();
									break;
								}
								// Both -1 and 1 mean rejected credentials here and show the same
								// toast, with no retry, unlike UserLoginByID.
								case -1: {
									
									if(LoginActivity.this.language.equals("en")){
										UIHelper.ToastMessage(LoginActivity.this, R.string.T_Alert_Message_Login_Fail_EN);
									}else{
										UIHelper.ToastMessage(LoginActivity.this, R.string.T_Alert_Message_Login_Fail);
									}
									break;
								}
								case 1: {
									
									if(LoginActivity.this.language.equals("en")){
										UIHelper.ToastMessage(LoginActivity.this, R.string.T_Alert_Message_Login_Fail_EN);
									}else{
										UIHelper.ToastMessage(LoginActivity.this, R.string.T_Alert_Message_Login_Fail);
									}
									break;
								}
								
								case -2: {
									if(LoginActivity.this.language.equals("en")){
										UIHelper.ToastMessage(LoginActivity.this, R.string.socket_exception_error_en);
									}else{
										UIHelper.ToastMessage(LoginActivity.this, R.string.socket_exception_error);
									}
									break;
								}
							}
						}	
					}
				}; 
				// Read and trimmed on the UI thread before the worker starts, matching the
				// trimming in CheckLoginInfo.
				final String account = atv_account.getText().toString().trim();
				final String password = et_password.getText().toString().trim(); 
				new Thread( ){
					@Override
					public void run() 
					{
						Message msg = new Message();
						try{
				
							// ifsigned is read when the thread runs, so a checkbox change in
							// between is still picked up.
							MyResult result =appContext.apiUserLogin(account,password,ifsigned);  
							msg.obj = result;
						} catch (Exception e){
							e.printStackTrace();
							MyResult result = new MyResult();
							result.setResultCode(-2);
							result.setResultMessage( e.toString() );
							msg.obj = result;
						}
						handler.sendMessage(msg);
					}
				}.start(); 
			}
		}
		else
		{
			if(LoginActivity.this.language.equals("en")){
				UIHelper.ToastMessage(LoginActivity.this, R.string.T_Alert_Message_NetworkNotConnect_en);
			}else{
				UIHelper.ToastMessage(LoginActivity.this, R.string.T_Alert_Message_NetworkNotConnect);
			}
		}
	}
	private boolean CheckLoginInfo(){
		boolean temp=true;
		// Account is checked before password, so at most one toast appears; whitespace-only input
		// counts as empty.
		if (StringUtils.isEmpty(atv_account.getText().toString().trim())){
			if(this.language.equals("en")){
				UIHelper.ToastMessage(this,R.string.login_account_hint_en2);
			}else{
				UIHelper.ToastMessage(this, R.string.login_account_hint2);
			}
			temp = false;
		}
		else if (StringUtils.isEmpty(et_password.getText().toString().trim())){
			if(this.language.equals("en")){
				UIHelper.ToastMessage(this, R.string.login_password_hint_en2);
			}else{
				UIHelper.ToastMessage(this, R.string.login_password_hint2);
			}
			temp = false;
		}
		  return temp;
	}
	
	 private TextWatcher PasswordTextChangedListener = new TextWatcher(){
			
		 private int editStart;
		 private int editEnd;

		 @Override
		 public void beforeTextChanged(CharSequence s, int start, int count, int after) {      
		 }

		 @Override
		 public void onTextChanged(CharSequence s, int start, int before, int count) {

		 }

		 @Override
		 public void afterTextChanged(Editable et) {
		  }
	 };
	/**
	 * 从SDcard读取文件数据
	 */
	public String readFileData(String fileName) {
		String res = "";
		try {
			File file = new File(fileName);
			FileInputStream fin = new FileInputStream(file);
			// Reads the whole file in one buffer sized by available() and decodes it as UTF-8. Any
			// exception, such as a missing file, is logged and "" is returned.
			int length = fin.available(); 
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error:" + e.getMessage());
		}
		return res;
	}
	
	private void DownLoadEPHSPClient_Updata(final String DownLoadUrl){
		System.out.println("download_url:" + DownLoadUrl);
		ArrayList<MyFile> temp = new ArrayList<MyFile>();
		MyFile mf = new MyFile();
		// The server gives only the part after the fixed base address; the archive is saved as
		// default.zip in the ephspclient folder under SD_AContentPath.
		mf.setUrl("http://updates.example/client/" +  DownLoadUrl);
		mf.setLUrl(AppGlobal.SD_AContentPath+"ephspclient/default.zip");
		temp.add(mf);
		mfdl=new MultiFilesDownloader(LoginActivity.this, temp);
		mfdl.setMylan(this.language);
		mfdl.setThisListener(new MultiFilesDownloader.ThisListener() {
			
			@Override
			public void downFileFailed(MultiFilesDownloader pMultiFilesDownloader) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
	    	    builder.setMessage(language.equals("en") ?R.string.T_Error_Message_DownfilesFailed_en : R.string.T_Error_Message_DownfilesFailed)
	    	    .setCancelable(false)
	    	    .setPositiveButton(language.equals("en") ? R.string.confirm_en : R.string.confirm, new DialogInterface.OnClickListener() {
	    		  public void onClick(DialogInterface dialog, int id) {
	    		    dialog.dismiss();
	    		    // The only button restarts the same download, so this flow ends only when a
	    		    // download succeeds.
	    		    DownLoadEPHSPClient_Updata(DownLoadUrl);
	    		  }
	    		});
	    	   
	    	    AlertDialog alert = builder.create();
	    	    alert.show();
			}
			
			@Override
			public void downFileComplete(MultiFilesDownloader pMultiFilesDownloader) {
				try {
					// The download is unzipped before success is reported; an IOException is
					// handled as a failed download, which offers the retry.
					MyUtils.unZipUpdataDownLoadFile();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		    	    builder.setMessage(language.equals("en") ? R.string.T_Hint_Message_DownClientFile_Comp_en : R.string.T_Hint_Message_DownClientFile_Comp)
		    	    .setCancelable(false)
		    	    .setPositiveButton(language.equals("en") ? R.string.confirm_en : R.string.confirm, new DialogInterface.OnClickListener() {
		    		  public void onClick(DialogInterface dialog, int id) {
		    			  dialog.dismiss();
		    			  LoginActivity.this.finish();
		    		  }
		    		});
		    	   
		    	    AlertDialog alert = builder.create();
		    	    alert.show();
		    	    
		    	    // Later resumes skip the version check and go to checkhasautologin until the
		    	    // activity is recreated.
		    	    ischeckupdata=true;
				} catch (IOException e) {
					e.printStackTrace();
					downFileFailed(pMultiFilesDownloader);
				}
			}
		});
		mfdl.execute();
		mfdl.setTitle((this.language.equals("en") ?  R.string.system_updata_en : R.string.system_updata));
		mfdl.setMessage((this.language.equals("en") ? R.string.progressbar_content1_en : R.string.progressbar_content1));
	}
	
	@SuppressLint("NewApi")
	private long getFreeSpace(){
		File sdcardDir = Environment.getExternalStorageDirectory();
	    StatFs sf = new StatFs(sdcardDir.getPath());
        // Free blocks times block size, in MB, computed in double so the product of two ints
        // cannot overflow. Example: 25600 blocks of 4096 bytes gives 100, which just passes the
        // 100 MB check; the cast to long truncates.
        double sdAvailSize = (double)sf.getFreeBlocks() * (double)sf.getBlockSize()/1024/1024;
        System.out.println("========getFreeSpace==============" + sdAvailSize);
        return (long)sdAvailSize;
	}
	
	private long getmem_UNUSED() 
    {
	        // 得到ActivityManager
	        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	        // 创建一个MemoryInfo对象
	        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	        // 给MemoryInfo对象赋值
	        am.getMemoryInfo(mi);
	        // 取得剩余的内存空间
	        long MEM_UNUSED = mi.availMem / 1024 / 1024;
	        // availMem is in bytes, and integer division gives whole MB. For example, 10485759
	        // bytes gives 9, which triggers the memory warning.
	        System.out.println("\u5167\u5b58\u5269\u9918\u7a7a\u9593\uff1a" + MEM_UNUSED);
	        return MEM_UNUSED;
	 }
}
