/*
 * Shows a panel that the user can drag around the screen, with a close button and a delete button,
 * inflated from a layout into this RelativeLayout. Each constructor reads the language setting,
 * inflates the layout, binds the child views in initView and attaches handlers in initListener.
 * This order matters because the views only exist after inflating, and the handlers use the bound
 * fields. Close is handed to a ThisListener set through setThisListener. Dragging the top bar
 * moves rl_container, held inside the MyW by MyH area.
 */
package com.ralvavia.ephsp.view.cv;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ralvavia.ephsp.AppConfig;
import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.model.AppGlobal;

import java.util.EventListener;

public class PW_Recorder extends RelativeLayout {
	private static final String TAG = "PW_Recorder";
	/**
	 * Right and bottom limits for dragging, starting at the app's design screen size; setMyW and
	 * setMyH change them.
	 */
	private int MyW = AppGlobal.UIDesign_ScreenWidth_Android;
	private int MyH = AppGlobal.UIDesign_ScreenHeight_Android;
	

	private static final int MyHandler_Test = 1;

	private Button btn_close,btn_delete;
	private RelativeLayout rl_container;
	private View v_topbar;
	private Button btn_aaa;


	public int getMyW() {
		return MyW;
	}

	public void setMyW(int myW) {
		MyW = myW;
	}

	public int getMyH() {
		return MyH;
	}

	public void setMyH(int myH) {
		MyH = myH;
	}
	
	
	
	private String language;

	public PW_Recorder(Context context) {
		super(context);
		// Read before initView, which compares it to pick the close label.
		language = AppConfig.getAppConfig(context).get("lan.name");
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) getContext().getSystemService(infService);
		// attachToRoot is true, so the layout's views become children of this view and
		// findViewById below can find them.
		li.inflate(R.layout.vl_pw_recorder, this, true);
		initView();
		initValue();
		initListener();
		
	}

	public PW_Recorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		language = AppConfig.getAppConfig(context).get("lan.name");
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) getContext().getSystemService(infService);
		li.inflate(R.layout.vl_pw_recorder, this, true);
		initView();
		initValue();
		initListener();
	}

	public void setThisListener(ThisListener pListener) {
		this.MyThisListener = pListener;
	}

	public final ThisListener getThisListener() {
		return this.MyThisListener;
	}

	public interface ThisListener extends EventListener {
		abstract void closeMySelf(final PW_Recorder act1);
	};

	public ThisListener MyThisListener;

	private void HideAllKeyboard() {

	}

	private void HandlerIN() {

	}

	private Handler MyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MyHandler_Test:

				break;
			}
		}
	};

	private void initView() {
		rl_container = (RelativeLayout) findViewById(R.id.rl_vl_pw_recorder_container);
		v_topbar = findViewById(R.id.v_vl_pw_recorder_topbar);
		btn_delete = (Button) findViewById(R.id.btn_vl_pw_recorder_delete);
		btn_close = (Button) findViewById(R.id.btn_vl_pw_recorder_close);
		btn_aaa = (Button) findViewById(R.id.button1);
		// Only the exact value "en" picks the English label; any other value gets the default one.
		if (language.equals("en")) {
			btn_close.setText(R.string.T_Close_en);
		} else {
			btn_close.setText(R.string.T_Close);
		}

	}

	private void initValue() {

	}

	private void initListener() {
		btn_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows btn_aaa; nothing here hides it again.
				btn_aaa.setVisibility(View.VISIBLE);

			}
		});
		btn_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener set, pressing close does nothing; the listener decides how the
				// panel goes away.
				if (MyThisListener != null) {
					MyThisListener.closeMySelf(PW_Recorder.this);
				}

			}
		});
		v_topbar.setOnTouchListener(new OnTouchListener() {

			// Raw screen position from the previous event, so each MOVE shifts the container only
			// by the change since then.
			int lastX;
			int lastY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					Log.v("Recorder Down", String.valueOf(event.getRawX()));
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					Log.v("Recorder move", String.valueOf(event.getRawX()));
					// For example, lastX 100 and a raw X of 130 give dx 30, so a left edge of 50
					// moves to 80.
					int dx = (int) event.getRawX() - lastX;
					int dy = (int) event.getRawY() - lastY;

					int l = rl_container.getLeft() + dx;
					int b = rl_container.getBottom() + dy;
					int r = rl_container.getRight() + dx;
					int t = rl_container.getTop() + dy;

					// Keep the container within 0..MyW and 0..MyH
					if (l < 0) {
						// Right is set from the width so the size stays the same while the left
						// edge is pinned.
						l = 0;
						r = l + rl_container.getWidth();
					}

					if (t < 0) {
						t = 0;
						b = t + rl_container.getHeight();
					}

					// For example, with MyW 720, width 300 and r 750, r becomes 720 and l becomes
					// 420. These checks run after the left and top ones, so in a container wider
					// than MyW the right edge wins.
					if (r > MyW) {
						r = MyW;
						l = r - rl_container.getWidth();
					}

					if (b > MyH) {
						b = MyH;
						t = b - rl_container.getHeight();
					}

					// Sets the position directly, without changing the layout params.
					rl_container.layout(l, t, r, b);

					// Resets the reference point so the next MOVE is measured from here.
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();

					rl_container.postInvalidate();
					break;
				}

				}
				// Returning true takes ownership of the gesture, including ACTION_DOWN, so this
				// view receives the later MOVE events.
				return true;
			}
		});
	}

}
