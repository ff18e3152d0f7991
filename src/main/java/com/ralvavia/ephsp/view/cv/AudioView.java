/*
 * Shows a draggable audio panel that records the microphone to an MP3 file through RecMicToMp3 and
 * plays local or remote audio through one shared MediaPlayer. Recording and playing state lives in
 * the app-wide global: the rec and play flags, plus the SysRec answer (file name) and file path,
 * which this view reads and writes alongside other code. setJsonObject loads an item's id, URL,
 * creation time and time limit, and shows its duration when a non-empty local file is found. The
 * buttons then drive startRecord/stopRecord, playAudio/pauseAudio, delete and minimize, and the
 * host page hears outcomes through ThisListener. A remote ".amr" source is fetched with
 * DownloadManager into the Download folder and played when the completion broadcast reports
 * success; other remote URLs are prepared asynchronously on a worker thread.
 */
package com.ralvavia.ephsp.view.cv;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavia.ephsp.AppContext;
import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.common.MyUtils;
import com.ralvavia.ephsp.common.StringUtils;
import com.ralvavia.ephsp.model.MyResult;
import com.ralvavia.ephsp.view.BaseActivity;
import com.ralvavia.ephsp.view.HomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioView extends LinearLayout implements MediaRecorder.OnInfoListener{

	private static final String TAG = "AudioView";
	private AppContext myac;
	private AudioManager audioManager;
	private HomeActivity pa;

    private String s_file_null = "";
    private String s_photo = "";
    private String s_video = "";
    private String s_audio = "";
    private String s_playing = "";
    
    private String language;
    
    /**
     * Filled from the JSON "id" key in setJsonObject and passed as pID when the play and pause
     * buttons call playAudio and pauseAudio.
     */
    private String playaudio_id = "";
    
	/**
	 * One player serves every playback path; stopMPMyaudio resets it to idle before each new data
	 * source, and the delete and minimize buttons release it.
	 */
	private MediaPlayer mp_myaudio;
	/**
	 * Replaced by a new encoder on each arStart; stopRecord, the minimize button and
	 * releaseResource stop it.
	 */
	private RecMicToMp3 mRecMicToMp3 = null;
	private Chronometer chronometer = null;
	private Button btn_start_record = null;
	private Button btn_stop_record = null;
	private Button btn_play_record = null;
	private Button btn_pause_record = null;
	private Button btn_del_record = null;
	private Button btn_minimize = null;
	private Button recording = null;
	private TextView create_record_date = null;
	private TextView recorded_hint = null;
    private SeekBar seekBar = null;
    private TextView audio_totaltime = null;
    private TextView audio_currtime = null;
    private ProgressBar progressBar = null;
    private View drgebar = null;
    private RelativeLayout record_body = null;
    private Animation scaleAnimation = null;
    /**
     * Resume state: pauseAudio stores the position in mp_pursetime, and playAudio seeks there only
     * when mp_id is non-empty, mp_fileurl equals the new source and the position is above 0. The
     * completion listener clears all three fields.
     */
    private String mp_id = "";
    /**
     * Playback position in milliseconds, as returned by getCurrentPosition.
     */
    private int mp_pursetime = 0;
    private String mp_fileurl = "";
    private String create_time = "";
    /**
     * Read from JSON "ifself"; when it is 1 the item's file is looked up locally by its "fn" name
     * and the delete button is shown.
     */
    private int ifself = 0;
    private String mp_http_url = "";
    /**
     * Limit in seconds. arStart passes it times 1000 to RecMicToMp3, so the default 120 becomes
     * 120000 ms; on a timeout stopRecord shows ShowTime(120000), which is "02:00".
     */
    private int file_aud_maxtime = 120;
    /**
     * Set by the MSG_REC_MAXTIME message just before stopRecord, so stopRecord shows the maximum
     * time instead of the chronometer text; stopRecord clears it again.
     */
    private Boolean istimeout = false;
    private JSONObject jsondata = null;
    /**
     * Shown by playAudio only for a source that is not a local file.
     */
    private ProgressDialog progressDialog = null;
    private DownloadManager downloadManager;  
    /**
     * Id returned by DownloadManager.enqueue; checkDownloadStatus filters its query by it, because
     * the completion broadcast fires for every download.
     */
    private long mTaskId;
	
    private int IamRec = 0;
	public int getIamRec() {
		return IamRec;
	}

	public void setIamRec(int iamRec) {
		IamRec = iamRec;
	}

	/**
	 * Callbacks to the host page. The window argument of show_warning_menu is 0 when minimizing
	 * with no recorded file, 1 when stop or minimize comes within 2 seconds of starting a
	 * recording, and 2 when the recording limit is reached.
	 */
	public interface ThisListener extends EventListener {
		public void show_warning_menu(AudioView sender,int window);
		public void closepage(AudioView sender);
		public void del_audio_record(AudioView sender);
		public void recordComplete(AudioView sender);
		public void recordFailed(AudioView sender);
		public void playComplete(AudioView sender);
		public void jsondataerror(AudioView sender,int action,String callbackFunName);
	}
	
	/**
	 * Null until setThisListener is called.
	 */
	public ThisListener MyThisListener;

	public void setThisListener(ThisListener pListener) {
		this.MyThisListener = pListener;
	}
	public final ThisListener getThisListener() {
		return MyThisListener;
	}
	
	/**
	 * The layout must be inflated into this view first, because InitView looks its children up by
	 * id. InitListener must run after InitView, because it attaches to the views InitView found.
	 * The context must be a BaseActivity and a HomeActivity, since InitView casts it to both.
	 */
	public AudioView(Context context) {
		super(context);
		String infService = Context.LAYOUT_INFLATER_SERVICE;		
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(infService);
		li.inflate(R.layout.vl_audioview, this, true);
		
		InitView();	
		InitValue();
		InitListener();	
	}

	/**
	 * Same order as the other constructor: inflate, then find views, then attach listeners.
	 */
	public AudioView(Context context, AttributeSet attrs){
		super(context,attrs);
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(infService);
		li.inflate(R.layout.vl_audioview, this, true);		
		
		InitView();	
		InitValue();
		InitListener();	
	}	

	/**
	 * Playback tick: updates the current-time label and progress bar, then re-posts itself every
	 * 1000 ms while the global play flag is 1. Pause, stop and completion set the flag to 0, so
	 * the next tick ends the loop; for example, position 65000 ms shows "01:05".
	 */
	private Runnable MyRunnable = new Runnable()
	{ 
	    public void run()
	    { 
	    	if(myac.getMyAppGlobal().getMyAudioISPlay() == 1)
	    	{
	    		System.out.println("Runnable_is_run");
		    	int CurrentPosition = mp_myaudio.getCurrentPosition();
		    	audio_currtime.setText(ShowTime(CurrentPosition));
		    	
		    	int mMax = mp_myaudio.getDuration();
		    	progressBar.setMax(mMax);
		    	progressBar.setProgress(CurrentPosition);
		    	
		        MyHandler.postDelayed(MyRunnable,1000);
	    	}
	    } 
	}; 

	/**
	 * Receives RecMicToMp3 status messages (arStart hands this handler to the encoder) and also
	 * runs MyRunnable. All seven error codes end in the same failure path; the max-time message
	 * stops the recording and reports it as complete; other codes are only logged.
	 */
	private Handler MyHandler = new Handler() {
		public void handleMessage(Message msg) {
			boolean iferror=false;
			System.out.println("rec_mic:"+msg.what);
			switch (msg.what) {
	    	case RecMicToMp3.MSG_ERROR_GET_MIN_BUFFERSIZE:
				iferror=true;
	      		break;
	    	case RecMicToMp3.MSG_ERROR_CREATE_FILE:
				iferror=true;
	    		break;
	    	case RecMicToMp3.MSG_ERROR_REC_START:
				iferror=true;
	    		break;
	    	case RecMicToMp3.MSG_ERROR_AUDIO_RECORD:
				iferror=true;
	    		break;
	    	case RecMicToMp3.MSG_ERROR_AUDIO_ENCODE:
				iferror=true;
	    		break;
	    	case RecMicToMp3.MSG_ERROR_WRITE_FILE:
				iferror=true;
	    		break;
	    	case RecMicToMp3.MSG_ERROR_CLOSE_FILE:
				iferror=true;
	    		break;
	    	case RecMicToMp3.MSG_REC_MAXTIME:
	    		// Must be set before stopRecord, which reads it to choose the total-time text.
	    		istimeout = true;
	    		System.out.println("2time_out!!!!!!!!!!!!!!!!!!!!!!");
				stopRecord();
	    		MyThisListener.show_warning_menu(AudioView.this,2);
	    		// As when the recorder's maximum duration is reached: the page is told.
	    		MyThisListener.recordComplete(AudioView.this);
				break;
			}
			System.out.println("iferror:"+iferror);
			
			if(iferror)
			{
				// resetMySysRec writes stat 1, so the failure stat 6 is written after it to
				// override that value.
				resetMySysRec();
				myac.getMyAppGlobal().getMySysRec().setMyStat(6);
				if(MyThisListener!=null)
				{
					MyThisListener.recordFailed(AudioView.this);
				}
			}
	    }
	  };
	  
    /**
     * Reacts only to MediaRecorder's max-duration info. Unlike the MSG_REC_MAXTIME path it does
     * not set istimeout, so stopRecord shows the chronometer text as the total.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) 
        {
        	// 当录音时间到达最大时间时,自动停止录音
            stopRecord();
            if(MyThisListener!=null)
			{
            	MyThisListener.recordComplete(this);
			}
        }
    }
    
	/**
	 * Reads language and the app context from the host activity. It must run before anything else,
	 * because every other method dereferences myac or pa.
	 */
	private void InitView(){
		
		this.language = ((BaseActivity) getContext()).appContext.getLanguage();
		myac =((BaseActivity) getContext()).appContext;
		pa = (HomeActivity)getContext();

		if(language.equals("en"))
		{
			
		}else
		{
			
		}
		
		mp_myaudio = new MediaPlayer();			
		// Returns the panel to its ready-to-play state, but only when a listener is set. Clearing
		// the play flag ends the MyRunnable loop, and clearing mp_id, mp_fileurl and mp_pursetime
		// makes the next play start from 0.
		mp_myaudio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			public void onCompletion(MediaPlayer mp) {
				if(MyThisListener!=null)
				{
					myac.getMyAppGlobal().setMyAudioISPlay(0);
					
			    	progressBar.setMax(0);
			    	progressBar.setProgress(0);
					btn_play_record.setVisibility(View.VISIBLE);
					MyThisListener.playComplete(AudioView.this);
					audio_currtime.setText(String.format("%02d:%02d", 0,0));
					mp_id = "";
					mp_fileurl = "";
					mp_pursetime = 0;
				}
			}
		});
	
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		audioManager = (AudioManager) pa.getSystemService(Context.AUDIO_SERVICE);

		// The volume bar mirrors STREAM_MUSIC, from 0 up to that stream's maximum index, starting
		// at the current volume.
		int MaxSound = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		seekBar.setMax(MaxSound);
		int currentSount = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		seekBar.setProgress(currentSount);
		
		chronometer = (Chronometer) findViewById(R.id.record_time);
		btn_start_record = (Button)findViewById(R.id.btn_start_record);
		btn_stop_record = (Button)findViewById(R.id.btn_stop_record);
		btn_play_record = (Button)findViewById(R.id.btn_play_record);
		btn_pause_record = (Button)findViewById(R.id.btn_pause_record);
		btn_del_record = (Button)findViewById(R.id.btn_del_record);
		btn_minimize = (Button)findViewById(R.id.btn_minimize);
		recording = (Button)findViewById(R.id.recording);
		create_record_date = (TextView)findViewById(R.id.create_record_date);
		recorded_hint = (TextView)findViewById(R.id.recorded_hint);
		audio_totaltime = (TextView)findViewById(R.id.audio_totaltime);
		audio_currtime = (TextView)findViewById(R.id.audio_currtime);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		drgebar = findViewById(R.id.v_vl_pw_recorder_topbar);
		record_body = (RelativeLayout)findViewById(R.id.rl_al_audiocontrolbar);
		
		// Runs the close animation; when it ends, the host is asked to close the page. Only the
		// minimize button starts it, after playback and recording have stopped.
		scaleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.translucent_zoom_in);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				MyThisListener.closepage(AudioView.this);
			}
		});
	}
	
	private void InitValue(){
	
	}

	private void InitListener(){
		/**
		 * 获取手机屏幕的宽和高
		 * */
		drgebar.setOnTouchListener(new View.OnTouchListener() {
     		// Bounds are captured once, when the listener is created. The 100 px taken off the
     		// height matches the 100 px top margin enforced in ACTION_MOVE.
     		int screenWidth = myac.getMyAppGlobal().getMyScreenWidth();
    		int screenHeight = myac.getMyAppGlobal().getMyScreenHeight()-100;
    		int lastX;  
    		int lastY;  
            @Override  
            public boolean onTouch(View v, MotionEvent event) {  
                int action = event.getAction();  
                int left;  
                int top; 
                int right;
                int bottom;
                int dx,dy;
                System.out.println("View:"+action);
                switch(action){  
                  //手指在屏幕上按下时，我们首先要做的就是获得开始按下时的坐标  
                case MotionEvent.ACTION_DOWN:  
                    lastX = (int) event.getRawX();  
                       
                    lastY = (int) event.getRawY();  
                    break;  
                // Moves this whole panel, not only the bar, by the finger's delta, then clamps it
                // horizontally to 0..screenWidth and vertically to 100..screenHeight. Example:
                // left 10 with dx -30 gives -20, which is clamped to 0, and right becomes the
                // width.
                case MotionEvent.ACTION_MOVE:  
                	dx = (int) event.getRawX() - lastX;     
                	dy = (int) event.getRawY() - lastY;  
                       
                    left = getLeft() + dx;  
                    top = getTop() + dy;  
                    right = getRight() + dx;  
                    bottom = getBottom() + dy;  
                   
                    if (left < 0){  
                        left = 0;  
                        right = left + getWidth();  
                    }  
                       
                    if (right > screenWidth){  

                        right = screenWidth;  

                        left = right - getWidth();  

                    }  
                   
                    if (top < 100){  
                        top = 100;  
                        bottom = top + getHeight();  
                    }  
                    
                    if (bottom > screenHeight){  
                    	
                        bottom = screenHeight;  

                        top = bottom - getHeight();  

                    }  
                   
                    // layout() positions the view directly without changing its layout params.
                    layout(left, top, right, bottom);  
                    
                    Log.i("@@@@@@", "position\ufffd\ufffd" + left + ", " + top + ", " + right + ", " + bottom);  
                    //这一句是相当关键的，当我们连续拖时，将本次移动之后的坐标纪录下来，作为下一次拖动的基点。 
                    lastX = (int) event.getRawX();  
                    lastY = (int) event.getRawY();
 
                    break;  
                  
                }  
                //一定要返回true，才会接收touch事件  
                return true;  
            }  
         });
		

		chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

			@Override
			public void onChronometerTick(Chronometer chronometer) {
			}
		});

		btn_start_record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chronometer base is the start time that the stop and minimize buttons
				// compare against for their 2-second check.
				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.start();
		    	v.setVisibility(View.GONE);
		    	btn_stop_record.setVisibility(View.VISIBLE);

				System.out.println("hint=========="+pa.getResources().getString(R.string.audio_create_at_en) +"======="+create_time);
				
				// Shows the creation label and the "recording" hint in the app language, and hides
				// delete while the recording runs.
				if(pa.appContext.getLanguage().equals("en"))
				{
		    	create_record_date.setText(pa.getResources().getString(R.string.audio_create_at_en) + create_time);
		    	recorded_hint.setText(pa.getResources().getString(R.string.recording_en));
				}else
				{
		    	create_record_date.setText(pa.getResources().getString(R.string.audio_create_at) + create_time);
		    	recorded_hint.setText(pa.getResources().getString(R.string.recording));					
				}
		    	recorded_hint.setVisibility(View.VISIBLE);
		    	recording.setVisibility(View.VISIBLE);
		    	btn_del_record.setVisibility(View.GONE);
		    	startRecord();
			}
		});
		
		btn_stop_record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A stop within 2000 ms of the chronometer base while recording only shows warning
				// 1, and the recording keeps running. Example: a click 1500 ms after start gives
				// 1500 < 2000, so a warning is shown.
				if((SystemClock.elapsedRealtime() - chronometer.getBase()) < 2000 && myac.getMyAppGlobal().getMyAudioISRec()==1)
				{
					
					MyThisListener.show_warning_menu(AudioView.this,1);
				}else
				{
					stopRecord();
				}
			}
		});
		
		btn_play_record.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				btn_pause_record.setVisibility(View.VISIBLE);

            	// The SysRec answer is the local file name to look for, and mp_http_url is the
            	// fallback remote source.
            	String filename = myac.getMyAppGlobal().getMySysRec().getAnswer();
		    	chronometer.setVisibility(View.GONE);
		    	audio_currtime.setVisibility(View.VISIBLE);
		    	audio_totaltime.setVisibility(View.VISIBLE);

		    	playAudio(playaudio_id,mp_http_url,filename);
			}
		});
		
		btn_pause_record.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				btn_play_record.setVisibility(View.VISIBLE);
				// pauseAudio uses none of its three arguments; it acts only on the player and the
				// shared flags.
				String filename = myac.getMyAppGlobal().getMySysRec().getAnswer();
				String filepath = myac.getMyAppGlobal().getMySysRec().getFilePath();
				pauseAudio(playaudio_id, filepath, filename);
			}
		});
		
		// Four outcomes. With no non-empty recorded file, warning 0. While recording and within 2
		// s of start, warning 1. While recording after that, stopRecord runs and the panel stays
		// open. Otherwise the ticks and playback stop, the player is released, and the close
		// animation runs.
		btn_minimize.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!checkhaverecord())
				{
					MyThisListener.show_warning_menu(AudioView.this,0);
				}else
				{
					if((SystemClock.elapsedRealtime() - chronometer.getBase()) < 2000 && myac.getMyAppGlobal().getMyAudioISRec()==1)
					{
						
						MyThisListener.show_warning_menu(AudioView.this,1);
					}else if(myac.getMyAppGlobal().getMyAudioISRec()==1)
					{
						stopRecord();
					}else
					{
						MyHandler.removeCallbacks(MyRunnable);
		            	if(myac.getMyAppGlobal().getMyAudioISPlay() == 1)
		            	{
		            		myac.getMyAppGlobal().setMyAudioISPlay(0);
							mp_myaudio.stop();
		            	}
	
		            	if(myac.getMyAppGlobal().getMyAudioISRec() == 1)
		            	{
		            		myac.getMyAppGlobal().setMyAudioISRec(0);
		            		if (mRecMicToMp3 != null) {
		            			mRecMicToMp3.stop();
		            		}
		            	}

						if(mp_myaudio!=null)
						{
							mp_myaudio.release();
						}
	
						startAnimation(scaleAnimation);
					}					
				}

			}
		});
		
		// Stops any playback, releases the player, deletes the file named by the SysRec answer
		// from the content directory if it exists, then lets the host handle the removal.
		btn_del_record.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyHandler.removeCallbacks(MyRunnable);
            	if(myac.getMyAppGlobal().getMyAudioISPlay() == 1)
            	{
            		myac.getMyAppGlobal().setMyAudioISPlay(0);
					mp_myaudio.stop();
            	}
            	
				if(mp_myaudio!=null)
				{
					mp_myaudio.release();
				}
				
            	int usertype = myac.getCurrentUser().get_usertype();
            	String s_dir = MyUtils.getAContentFileDir(myac.getMyAppGlobal().getMyActivityID(),myac.getCurrentUser().getID(),usertype,myac.getMyAppGlobal().getAcContentID());
            	String s_local = s_dir+"/"+myac.getMyAppGlobal().getMySysRec().getAnswer();
    			File file = new File(s_local);
    			if(file.exists()){
    				file.delete();
    			}
    			
				MyThisListener.del_audio_record(AudioView.this);
			}
		});
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Only drags by the user write the stream volume; flag 0 means the system shows no
				// volume UI.
				if(fromUser){
					int SeekPosition = seekBar.getProgress();
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, SeekPosition, 0);
			
				}
			}
			//After you touch the bar will call	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			//After you release the fingers will be called
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Clearing the answer and path means the next startRecord builds a fresh file name.
	 */
	private void resetMySysRec()
	{
		myac.getMyAppGlobal().setMyAudioISRec(0);
		myac.getMyAppGlobal().getMySysRec().setMyStat(1);
		myac.getMyAppGlobal().getMySysRec().setAnswer("");
		myac.getMyAppGlobal().getMySysRec().setFilePath("");
	}
	
	/**
	 * reset() runs whether or not the player was playing, returning it to the idle state that
	 * setDataSource requires.
	 */
	private void stopMPMyaudio()
	{
		if(mp_myaudio.isPlaying())
		{
			mp_myaudio.stop();
		}
		mp_myaudio.reset();
	}
	
	/**
	 * Converts milliseconds to mm:ss, with minutes wrapping at 60. Example: 3725000 ms is 3725 s,
	 * which is 62 min 5 s; 62 % 60 is 2, so the result is "02:05".
	 */
	public String ShowTime(int time) {  
        time /= 1000;  
        int minute = time / 60;  
        int second = time % 60;  
        minute %= 60;  
        return String.format("%02d:%02d", minute, second);  
    } 
	
	
	/**
	 * Builds the recording path as the content directory plus the SysRec answer and stores it in
	 * SysRec, where arStart, playback and delete read it. The result is whatever arStart returns.
	 */
	public MyResult startRecord() {

		// A new recording that the page gave no name is named as the app names its media.
		if(StringUtils.isEmptyWithNull(myac.getMyAppGlobal().getMySysRec().getAnswer()))
		{
			// The name has the form a_<userID>_<yyyyMMddHHmmss>.mp3, using the device's local
			// time.
			myac.getMyAppGlobal().getMySysRec().setAnswer("a_"+myac.getCurrentUser().getID()+"_"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+".mp3");
		}
		MyUtils.checkAContentFileDir(myac.getMyAppGlobal().getMyActivityID(),String.valueOf(myac.getCurrentUser().getID()),myac.getCurrentUser().get_usertype(),myac.getMyAppGlobal().getAcContentID());
		String sdcarddir = MyUtils.getAContentFileDir(myac.getMyAppGlobal().getMyActivityID(),String.valueOf(myac.getCurrentUser().getID()),myac.getCurrentUser().get_usertype(),myac.getMyAppGlobal().getAcContentID());
		String filepath = sdcarddir+"/"+myac.getMyAppGlobal().getMySysRec().getAnswer();
		myac.getMyAppGlobal().getMySysRec().setFilePath(filepath);
		return arStart();
	}

	/**
	 * Always switches the panel to its playback layout, even when nothing is recording. The
	 * encoder is stopped only when the rec flag is 1. Result code 0 carries the file name; any
	 * exception clears the SysRec state and returns code 3 with the exception text.
	 */
	public MyResult stopRecord() {
		
		
		chronometer.stop();
    	chronometer.setVisibility(View.GONE);
    	btn_stop_record.setVisibility(View.GONE);
    	recorded_hint.setVisibility(View.GONE);
    	recording.setVisibility(View.GONE);
    	btn_del_record.setVisibility(View.VISIBLE);
    	seekBar.setVisibility(View.VISIBLE);
    	progressBar.setVisibility(View.VISIBLE);
    	audio_currtime.setVisibility(View.VISIBLE);
    	audio_totaltime.setVisibility(View.VISIBLE);
    	
		MyResult temp = new MyResult();		
		
		try {
			if (myac.getMyAppGlobal().getMyAudioISRec() == 1) {
				if (mRecMicToMp3 != null) {
					mRecMicToMp3.stop();
				}
				myac.getMyAppGlobal().setMyAudioISRec(0);
			}
			// The play flag is cleared as well, so a running MyRunnable stops re-posting.
			myac.getMyAppGlobal().setMyAudioISPlay(0);

			temp.setResultCode(0);
			if(myac.getMyAppGlobal().getMySysRec()!=null)
			{
				temp.setResultContent(myac.getMyAppGlobal().getMySysRec().getAnswer());
			}
			
			if(!istimeout)
			{
				audio_totaltime.setText(chronometer.getText());
			}else
			{
				// On a timeout the total is set to the maximum time instead of the chronometer
				// text. The flag is then cleared so the next stop reads the chronometer again.
				audio_totaltime.setText(ShowTime(file_aud_maxtime * 1000));
			}
			istimeout=false;

		} catch (Exception e) {
			resetMySysRec();

			temp.setResultCode(3);
			temp.setResultMessage(e.toString());
		}		

		return temp;
	}
	
	/**
	 * Records at 44100 Hz, with the limit converted to milliseconds. The rec flag is set only
	 * after start() returns. Failures that happen later arrive asynchronously as error messages on
	 * MyHandler, while an IllegalStateException from start gives code 5 and clears the SysRec
	 * state.
	 */
	private MyResult arStart(){
		MyResult temp = new MyResult();
		try {
			mRecMicToMp3 = new RecMicToMp3(myac.getMyAppGlobal().getMySysRec().getFilePath(),(int)44100,file_aud_maxtime * 1000);
			mRecMicToMp3.setHandle(MyHandler);
			mRecMicToMp3.start();

			temp.setResultCode(0);
			myac.getMyAppGlobal().setMyAudioISRec(1);
		} catch (IllegalStateException  e) {

			resetMySysRec();
			System.out.println("art_start1"+e.getMessage());
			temp.setResultCode(5);
			temp.setResultMessage(e.toString());
		}
		return temp;
	}

	/**
	 * Chooses a source and plays it. With a file name, it looks in the public Download folder when
	 * the URL contains ".amr", or in the content directory otherwise. An existing file there is
	 * played synchronously; otherwise the URL is used. Failure codes are 3 for no source, 4 for
	 * IllegalStateException and 5 for IOException.
	 */
	public MyResult playAudio(String pID,String pURL,String pAudioFileName)
	{
		System.out.println("playAudio==========:"+pURL);
		MyResult temp = new MyResult();
		// Any current playback is stopped before a new source is chosen.
		if(myac.getMyAppGlobal().getMyAudioISPlay() == 1)
		{
			stopMPMyaudio();
		}
        
    	boolean iflocal = false;
    	
    	String s_fileurl = "";

    	File myfile = null;
    	
    	System.out.println("pAudioFileName==========:"+pAudioFileName);

		if (!StringUtils.isEmptyWithNull(pAudioFileName)) {
			
            String s_lurl = "";
            if(pURL.indexOf(".amr")!=-1)
            {
		    	s_lurl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"+pAudioFileName;
            }else
            {
            	String s_dir = MyUtils.getAContentFileDir(myac.getMyAppGlobal().getMyActivityID(),myac.getCurrentUser().getID(),myac.getCurrentUser().get_usertype(),myac.getMyAppGlobal().getAcContentID());
            	s_lurl = s_dir+"/"+pAudioFileName;
            }
            
            myfile = new File(s_lurl);

            if(myfile!=null)
            {
            	if(myfile.exists())
            	{
            		s_fileurl = s_lurl;
            		iflocal = true;
            	}
            	else
            	{
            		// not on this device: the remote file is played
            		s_fileurl = pURL;
            	}
            }
                                	
		} else {

			s_fileurl = pURL;
		}
		
    	System.out.println("s_fileurl==========:"+s_fileurl);
    	System.out.println("iflocal==========:"+iflocal);

		// For a source that is not a local file, this dialog stays up until the prepared
		// listener, the error listener or the download-success branch dismisses it.
		if(!iflocal && !StringUtils.isEmptyWithNull(s_fileurl))
		{
            progressDialog = ProgressDialog.show(pa, "", "",
                    true, false);   
		}

		if (!StringUtils.isEmptyWithNull(s_fileurl)) {
			try {
				
				// Called again unconditionally, so setDataSource always finds the player idle,
				// even when the play flag was already 0.
				stopMPMyaudio();
				
				if(iflocal)
				{	
					FileInputStream fis = new FileInputStream(myfile);					
					mp_myaudio.setDataSource(fis.getFD());					
					mp_myaudio.prepare();
					fis.close();
					mp_myaudio.start();
					
					System.out.println("mp_id is empty:"+mp_id);
					System.out.println("mp_fileurl is empty:"+mp_fileurl);
					System.out.println("mp_id equals pID:"+mp_id+"========="+pID);
					System.out.println("mp_fileurl equals s_fileurl:"+mp_fileurl+"========"+s_fileurl);
					System.out.println("mp_pursetime > 0:"+mp_pursetime);

					// Example: paused at 30000 ms on the same file, playback seeks to 30000. With
					// a different file, the resume state is replaced by the new id and source and
					// the position becomes 0.
					if(!StringUtils.isEmptyWithNull(mp_id) && !StringUtils.isEmptyWithNull(mp_fileurl) && mp_fileurl.equals(s_fileurl) && mp_pursetime>0 )
					{
						
						mp_myaudio.seekTo(mp_pursetime);
					}else
					{	
						mp_id = pID;
						mp_fileurl = s_fileurl;
						mp_pursetime = 0;
					}
	
					int Alltime = mp_myaudio.getDuration();
					audio_totaltime.setText(ShowTime(Alltime));
					// The posted runnable runs later on the handler's thread, so when this is
					// called on that thread it already sees the play flag set on the next line.
					MyHandler.post(MyRunnable);
					myac.getMyAppGlobal().setMyAudioISPlay(1);

				}else
				{

					final String w_fileurl = s_fileurl;
					final String w_pID = pID;

					// Any older temp.amr is removed before the download. When checkDownloadStatus
					// later calls playAudio with that path and file name, the ".amr" check and the
					// now-existing file send it down the local branch.
					if(w_fileurl.indexOf(".amr")!=-1)
					{
						
				        String fileName=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/temp.amr";
		                File file=new File(fileName);  
		                if(file.exists())                 //判断文件已creat  
		                {  
		                    file.delete();  
		                }
		                download(w_fileurl,"temp.amr");

					}else
					{
						
					// A network URL is handed to the player on a worker thread; playback starts in
					// MyPreparedListener, which gets the resume position when the source matches
					// the paused one.
					new Thread(){
							public void run() {
								try {

					                  mp_myaudio.setDataSource(w_fileurl);

									System.out.println("============mp_id==========="+mp_id);
									System.out.println("============mp_fileurl==========="+mp_fileurl);
									System.out.println("============w_fileurl==========="+w_fileurl);
									System.out.println("============mp_pursetime==========="+mp_pursetime);
									
					                if(!StringUtils.isEmptyWithNull(mp_id) && !StringUtils.isEmptyWithNull(mp_fileurl) && mp_fileurl.equals(w_fileurl) && mp_pursetime>0 )
					                {
					                	
						                mp_myaudio.setOnPreparedListener(new MyPreparedListener(mp_pursetime));
					                }else
					                {	
					                	mp_id = w_pID;
					                	mp_fileurl = w_fileurl;
					                	mp_pursetime = 0;
						                mp_myaudio.setOnPreparedListener(new MyPreparedListener(0));
					                }
					                
					                mp_myaudio.setOnErrorListener(new MyErrorListener());
					                // Prepared only once both listeners are set, so the prepared event can't be missed.
									  mp_myaudio.prepareAsync();
								} catch (Exception e) {
									// as in the error listener: the source can't be played
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
								}
							}
						}.start();						
					}
				}
				
			} catch (IllegalStateException e) {
				temp.setResultCode(4);
				temp.setResultMessage(e.toString());
			} catch (IOException e) {
				temp.setResultCode(5);
				temp.setResultMessage(e.toString());
			} 
			
		}else
		{
			temp.setResultCode(3);
			if(language.equals("en"))
			{
				temp.setResultMessage(getResources().getString(R.string.T_Error_Message_FileNotExist_en));
			}else{
				temp.setResultMessage(getResources().getString(R.string.T_Error_Message_FileNotExist));				
			}
			
			
		}
		
		return temp;
	}
	
	/**
	 * Acts only when the play flag is 1. It clears the flag so the tick loop ends, and keeps the
	 * paused position for the next playAudio of the same source, or 0 if the player was not
	 * actually playing. Returns 0, or 3 with the exception text.
	 */
	public MyResult pauseAudio(String pID,String pURL,String pAudioFileName)
	{
		MyResult temp = new MyResult();

		try{
	    	if(myac.getMyAppGlobal().getMyAudioISPlay() == 1)
	    	{
	    		myac.getMyAppGlobal().setMyAudioISPlay(0);
				
	    		if(mp_myaudio!=null && mp_myaudio.isPlaying())
				{
	        		mp_myaudio.pause();
					mp_pursetime = mp_myaudio.getCurrentPosition();
					System.out.println("audio_pause:"+ mp_pursetime);

			    }else
			    {
			    	mp_pursetime = 0;
			    }
				
	    	}
			
			temp.setResultCode(0);			

		}catch (Exception e) {
			temp.setResultCode(3);
			temp.setResultMessage(e.toString());
		}
		
		return temp;
	}
	
	/**
	 * Removes any pending tick, clears the play flag and resets the player; mp_id, mp_fileurl and
	 * mp_pursetime are left unchanged. Returns 0, or 3 on an exception. Its arguments are not
	 * used.
	 */
	public MyResult stopAudio(String pID,String pURL,String pAudioFileName)
	{
		MyResult temp = new MyResult();
		
		try{
			MyHandler.removeCallbacks(MyRunnable);
			myac.getMyAppGlobal().setMyAudioISPlay(0);
			stopMPMyaudio();
			
			temp.setResultCode(0);			
			
		}catch (Exception e) {
			temp.setResultCode(3);
			temp.setResultMessage(e.toString());
		}
		
		return temp;
	}
	
	/**
	 * Stops only the encoder; the player and the shared flags are left as they are.
	 */
	public void releaseResource()
	{
		if (mRecMicToMp3 != null) 
		{
			mRecMicToMp3.stop();
		}
	}
	
	/**
	 * Reads keys in this order: id, ifself, aurl, ct, file_aud_maxtime, then fn when ifself is 1.
	 * A missing or mistyped key stops the reading there and reports jsondataerror; fields read
	 * before it keep their new values. Playback controls replace the record buttons when a
	 * non-empty local file exists or the URL is non-empty; otherwise the view is left as it is.
	 */
	public void setJsonObject(JSONObject pJsonObject,int pAction,String pCallbackFunName)
	{
		jsondata = pJsonObject;
		File myfile = null;
		System.out.println("getAnswer:"+myac.getMyAppGlobal().getMySysRec().getAnswer());
		System.out.println("jsondata:"+jsondata);
		try {
			
			// Cleared first, so for an item that is not the user's own, startRecord generates a
			// new file name.
			myac.getMyAppGlobal().getMySysRec().setAnswer("");

			playaudio_id = jsondata.getString("id");
			ifself = jsondata.getInt("ifself");
			mp_http_url = jsondata.getString("aurl");
			create_time = jsondata.getString("ct");
			file_aud_maxtime = jsondata.getInt("file_aud_maxtime");
			
			if(ifself == 1)
	    	{
	    		myac.getMyAppGlobal().getMySysRec().setAnswer(jsondata.getString("fn"));//初始audioJd的answer值

            	String s_dir = MyUtils.getAContentFileDir(myac.getMyAppGlobal().getMyActivityID(),myac.getCurrentUser().getID(),myac.getCurrentUser().get_usertype(),myac.getMyAppGlobal().getAcContentID());
            	String s_lurl = s_dir+"/"+myac.getMyAppGlobal().getMySysRec().getAnswer();

    			System.out.println("audio_s_lurl:"+s_lurl);

               	myfile = new File(s_lurl);

	    	}
	    	
	    	if((myfile!=null && myfile.exists() && myfile.length()>0) || !StringUtils.isEmptyWithNull(mp_http_url))
	    	{

				btn_start_record.setVisibility(View.GONE);
				btn_stop_record.setVisibility(View.GONE);
		    	progressBar.setVisibility(View.VISIBLE);
		    	seekBar.setVisibility(View.VISIBLE);

			    	if(myfile!=null && myfile.exists() && myfile.length()>0)
			    	{

			    		audio_totaltime.setVisibility(View.VISIBLE);
				    	FileInputStream fis;
						// Prepared synchronously only to read the duration for the total-time
						// label; prepare errors are printed and the duration is read anyway.
						try {
							fis = new FileInputStream(myfile);
							mp_myaudio.setDataSource(fis.getFD());							
							mp_myaudio.prepare();
							fis.close();
						
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
			
		                int Alltime = mp_myaudio.getDuration();
		                audio_totaltime.setText(ShowTime(Alltime));

			    	}

					if(ifself == 1)
			    	{
						btn_del_record.setVisibility(View.VISIBLE);
			    	}else
			    	{
			    		btn_del_record.setVisibility(View.GONE);
			    	}
					
					if(language.equals("en"))
					{
						create_record_date.setText(getResources().getString(R.string.audio_create_at_en) + create_time);
					}else
					{
						create_record_date.setText(getResources().getString(R.string.audio_create_at) + create_time);					
					}
					
	    	}
		} catch (JSONException e) {
			MyThisListener.jsondataerror(this,pAction,pCallbackFunName);
		}
	}
	
	/**
	 * True only for a file of length above 0. File.length() returns 0 for a missing file, so a
	 * missing file counts as no recording.
	 */
	private Boolean checkhaverecord()
	{

    	String s_dir = MyUtils.getAContentFileDir(myac.getMyAppGlobal().getMyActivityID(),myac.getCurrentUser().getID(),myac.getCurrentUser().get_usertype(),myac.getMyAppGlobal().getAcContentID());
    	String s_lurl = s_dir+"/"+myac.getMyAppGlobal().getMySysRec().getAnswer();
       	File myfile = new File(s_lurl);

       	System.out.println("myfile.length()=============:"+myfile.length());

    	return myfile.length()>0 ? true:false;
	}
	
	/**
	 * Carries the resume position into the asynchronous prepare. Once the player is ready it
	 * dismisses the dialog, shows the total time, starts the tick loop and the play flag, seeks
	 * when the position is above 0, then starts playback.
	 */
	private final class MyPreparedListener implements MediaPlayer.OnPreparedListener {
		private int playPosition;

		public MyPreparedListener(int playPosition) {
			this.playPosition = playPosition;
		}

	

		public void onPrepared(MediaPlayer mp) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			int Alltime = mp_myaudio.getDuration();
			audio_totaltime.setText(ShowTime(Alltime));
			MyHandler.post(MyRunnable);
			myac.getMyAppGlobal().setMyAudioISPlay(1);
			System.out.println("11111111111============" + playPosition);
			if (playPosition > 0) {
				mp.seekTo(playPosition);
			}
			mp.start();
		}

	}
	
	private final class MyErrorListener implements MediaPlayer.OnErrorListener {
		
		/**
		 * Returning false makes MediaPlayer call the completion listener next, which resets the
		 * panel to its ready-to-play state.
		 */
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if(progressDialog != null)
			{
				progressDialog.dismiss();
			}
			return false;
		}
	}
	
	/**
	 * Fires for every completed DownloadManager download while registered; checkDownloadStatus
	 * keeps only the one with mTaskId.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			checkDownloadStatus();// 检查下载状态
		}

	};
	/**
	 * The receiver is registered for this download and unregistered once it succeeds or fails.
	 */
	private void download(String versionUrl, String versionName)
	{

		  DownloadManager.Request request = new DownloadManager.Request(  
                  Uri.parse(versionUrl));  
          //设置漫游状态下是否可以下载  
          request.setAllowedOverRoaming(false);  
          // This must match the folder that playAudio and checkDownloadStatus read from, the
          // standard Download folder under external storage (Android 10 refuses any other).
          request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, versionName); 
          downloadManager=(DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);  
          // The receiver is registered after enqueue, so mTaskId already holds this download's id
          // when the broadcast is checked.
          mTaskId = downloadManager.enqueue(request);  
          
          // 注册广播接收者，监听下载状态  
          getContext().registerReceiver(receiver,  
                  new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); 
	}
	
	/**
	 * Paused, pending and running statuses do nothing and leave the receiver registered. Success
	 * plays Download/temp.amr through playAudio's local branch, then dismisses the dialog that the
	 * earlier remote playAudio showed. Both success and failure unregister the receiver. An empty
	 * cursor changes nothing.
	 */
	private void checkDownloadStatus() {
          DownloadManager.Query query = new DownloadManager.Query();  
          //通过下载的id查找  
          query.setFilterById(mTaskId);  
          Cursor c = downloadManager.query(query); 
          if (c.moveToFirst()) {  
              int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));  
              switch (status) {  
              case DownloadManager.STATUS_PAUSED:  
                  break;  
              case DownloadManager.STATUS_PENDING:  
                  break;  
              case DownloadManager.STATUS_RUNNING:  
                  break;  
              case DownloadManager.STATUS_SUCCESSFUL:  
                      String fileName=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/temp.amr";
                      playAudio("temp-amr",fileName,"temp.amr");
       				  if (progressDialog != null) {
    					progressDialog.dismiss();
    				  }
       				  getContext().unregisterReceiver(receiver);
                  break;  
              case DownloadManager.STATUS_FAILED:  
       				  if (progressDialog != null) {
    					progressDialog.dismiss();
    				  }
       				  getContext().unregisterReceiver(receiver);
                  break;  
              }  
          }  
          c.close();
      }
}
