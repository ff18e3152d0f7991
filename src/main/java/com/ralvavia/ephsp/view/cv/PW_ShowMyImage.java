/*
 * Shows a local image file in an ImageView with a close button, inflated from a layout into this
 * LinearLayout. Each constructor reads the language setting, inflates the layout, binds the button
 * and image view, then attaches the close handler. After that, the caller passes a file path to
 * initMyImage. The MyW and MyH bounds decide whether the bitmap is scaled down to fit or shown at
 * its own size. Close drops the image view reference and hands the close to a ThisListener set
 * through setThisListener.
 */
package com.ralvavia.ephsp.view.cv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavia.ephsp.AppConfig;
import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.common.MyUtils;
import com.ralvavia.ephsp.model.AppGlobal;

import java.util.EventListener;

public class PW_ShowMyImage extends LinearLayout {
	private static final String TAG = "PW_ShowMyImage";
	/**
	 * Size the bitmap is compared against in initMyImage; it starts at the design screen size.
	 */
	private int MyW = AppGlobal.UIDesign_ScreenWidth_Android;
	private int MyH = AppGlobal.UIDesign_ScreenHeight_Android;

	private static final int MyHandler_Test = 1;

	private Button btn_close;
	private ImageView iv_myimage;

	
	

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
	public PW_ShowMyImage(Context context) {	
		super(context);
		// Needed before initView, which picks the close label from it.
		language = AppConfig.getAppConfig(context).get("lan.name");
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) getContext().getSystemService(infService);
		li.inflate(R.layout.vl_pw_showmyimage, this, true);
	
		initView();
		initValue();
		initListener();
	}

	public PW_ShowMyImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		language = AppConfig.getAppConfig(context).get("lan.name");
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) getContext().getSystemService(infService);
		li.inflate(R.layout.vl_pw_showmyimage, this, true);
		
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
		abstract void closeMySelf(final PW_ShowMyImage act1);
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

		btn_close = (Button) findViewById(R.id.btn_vl_pw_showmyimage_close);
		// Only "en" selects the English close text.
		if (language.equals("en")) {
			btn_close.setText(R.string.T_Close_en);
		} else {
			btn_close.setText(R.string.T_Close);
		}
		iv_myimage = (ImageView) findViewById(R.id.iv_vl_pw_showmyimage_im);

	}

	private void initValue() {

	}

	private void initListener() {
		btn_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// initMyImage uses this field, so it must not be called once close has been
				// pressed.
				iv_myimage = null;
				// With no listener set, pressing close only clears the field.
				if (MyThisListener != null) {
					MyThisListener.closeMySelf(PW_ShowMyImage.this);
				}

			}
		});

	}
	/**
	 * For example, with MyW 720 and MyH 1280, a 1080x800 bitmap is wider than the bound, so
	 * FIT_CENTER scales it down keeping its shape. A 400x300 bitmap gets CENTER and is drawn
	 * unscaled in the middle.
	 */
	public void initMyImage(String pLocalPath){
		Bitmap bp = MyUtils.getLoacalBitmap(pLocalPath);
		// Either side over its bound is enough to choose scaling.
		if (bp.getWidth() > getMyW() || bp.getHeight() > getMyH()) {
			iv_myimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			iv_myimage.setScaleType(ImageView.ScaleType.CENTER);
		}
		iv_myimage.setImageBitmap(bp);
		
	}

}
