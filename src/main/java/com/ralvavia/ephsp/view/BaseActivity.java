/*
 * Base screen that, on creation, registers itself with AppManager and stores the display's pixel
 * size and density in the shared app global, and on destruction asks AppManager to finish it.
 * showMyImagePW builds a fresh full-screen image popup from those stored dimensions and centres
 * it. changeLanguage routes "hk" or "en" to hooks that subclasses override.
 */
package com.ralvavia.ephsp.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.ralvavia.ephsp.AppContext;
import com.ralvavia.ephsp.AppManager;
import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.view.cv.PW_ShowMyImage;

public class BaseActivity extends Activity {
    
    public AppContext appContext;
    public ProgressDialog progressDialog;
    public PopupWindow pw_imageview;
    public String currentlan; //hk, en
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The cast fails with ClassCastException unless the manifest's application class is
        // AppContext.
        appContext = (AppContext)getApplication();
        
        AppManager.getAppManager().addActivity(this);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics ( dm );  
        // The popup later reads these stored values instead of measuring again.
        appContext.getMyAppGlobal().setMyScreenWidth(dm.widthPixels);
        appContext.getMyAppGlobal().setMyScreenHeight(dm.heightPixels);
        appContext.getMyAppGlobal().setMyDensity(dm.density);
        appContext.getMyAppGlobal().setMyDensityDPI(dm.densityDpi);
        
        currentlan = "";
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }
    
    public void showMyImagePW(View pV, String pLocalPath) {
        PW_GetMyImage(pLocalPath);
        // pV only supplies the window to attach to, and CENTER with offsets 0,0 places the popup
        // in the middle.
        pw_imageview.showAtLocation(pV, Gravity.CENTER, 0, 0);
    }
    
    public void changeLanguage(String pLan) {
        // Codes other than "hk" and "en" do nothing, and a null pLan throws NullPointerException.
        if (pLan.equals("hk")) {
            changeHKView();
        }
        if (pLan.equals("en")) {
            changeENView();
        }
    }
    
    public void changeHKView() {
        
    }
    
    public void changeENView() {
        
    }
    
    private void PW_GetMyImage(String pLocalPath) {  
        // Dismissing first keeps at most one image popup on screen before the field is replaced.
        if (pw_imageview != null) {
            pw_imageview.dismiss();
        }
        
        PW_InitMyImage(pLocalPath);
    }
        
    private void PW_InitMyImage(String pLocalPath) {
        PW_ShowMyImage v = new PW_ShowMyImage(BaseActivity.this);
        
        int sw = appContext.getMyAppGlobal().getMyScreenWidth();
        int sh = appContext.getMyAppGlobal().getMyScreenHeight();
        
        v.setMyW(sw);
        v.setMyH(sh);
        v.initMyImage(pLocalPath);
        v.setThisListener(new PW_ShowMyImage.ThisListener(){
            @Override
            public void closeMySelf(PW_ShowMyImage pPW_ShowMyImage) {
                // This reads the field when the callback fires, so it dismisses whichever popup is
                // current then.
                pw_imageview.dismiss();
            }
        });
        
        pw_imageview = new PopupWindow(v, sw, sh);
        // Focus together with a background drawable lets back presses and outside touches dismiss
        // the popup.
        pw_imageview.setFocusable(true);
        pw_imageview.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_default));
    }
    
}
