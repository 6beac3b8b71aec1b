/*
 * Base class for the app's screens: each activity registers itself with the AppConfig singleton
 * when created and is removed when destroyed, and reports resume and pause to StatService. It
 * hides the title bar and, on API 9 only, relaxes StrictMode thread checks. Subclasses share one
 * reused centered toast and a lazily built, non-cancelable spinner dialog.
 */
package com.talrivex.lybus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talrivex.lybus.config.AppConfig;

/**
 * 所有Activity的基类
 * 主要负责管理Activity
 *
 */
public class BaseActivity extends Activity{
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		StatService.setDebugOn(true);
		super.onCreate(savedInstanceState);
		
		AppConfig.getInstance().addActivity(this);
		
		// This has to run before setContentView, which subclasses call after super.onCreate
		// returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//在 API 9 上放开 StrictMode 的线程限制
		if(Build.VERSION_CODES.GINGERBREAD == getAndroidSDKVersion()){
			// With permitAll, network and disk work on the main thread are not flagged on that one
			// version.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();  
        StatService.onResume(this);
    }
    
    @Override
    protected void onPause() {  
        super.onPause();  
        StatService.onPause(this); 
    }

    @Override
    protected void onDestroy() {
        AppConfig.getInstance().removeActivity(this);
        super.onDestroy();
    }
	
	/**
	 * 软件版本专用 ， 判断当前android系统版本
	 * @return
	 */
	protected int getAndroidSDKVersion(){
		return Build.VERSION.SDK_INT;
	}
	
	private Toast mToast;
	public ProgressDialog mPdDialog;
	/**
     * 提示文字
     * 
     * @param msg
     */
    public void alert(String msg) {
        // Because one Toast is reused, a new alert replaces the text of the one on screen instead
        // of queueing behind it.
        if (mToast == null) {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }
    
    
    public void cancelAlert(){
    	if(mToast!=null){
			mToast.cancel();
		}
    }
    
    public void showProgressDialog(){
    	showProgressDialog("请稍候...");
    }
    
    public void showProgressDialog(String msg) {
        // While a dialog exists (shown and not yet hidden), msg is ignored and the first message
        // stays.
        if (mPdDialog == null) {
            mPdDialog = new ProgressDialog(this);
            mPdDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPdDialog.setMessage(" " + msg);
            mPdDialog.setCancelable(false);
        }
        mPdDialog.show();
    }
    public void hideProgressDialog() {
        if (mPdDialog != null) {
            mPdDialog.dismiss();
            // Clearing the field makes the next show build a fresh dialog, so a new message takes
            // effect.
            mPdDialog = null;
        }
    }
}
