/*
 * Shows a screen with a back link, a download button and a share button. Download opens a browser
 * on the APK address built from AppConfig.APK_DOWNLOAD_URL plus AppConstant.UPDATE_APKNAME. Share
 * first copies a drawable to a file under external storage, then opens the ShareSDK one-key share
 * dialog. The dialog's image path points at that file, so the copy must run before showShare.
 */
package com.talrivex.lybus.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.talrivex.lybus.R;
import com.talrivex.lybus.config.AppConfig;
import com.talrivex.lybus.constant.AppConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShareActivity extends BaseActivity implements View.OnClickListener{
	private Button downloadBtn;
	private ImageButton shareBtn;
	private TextView backMenu;
	/**
	 * Relative to the external-storage root; copyImage2Data writes this file and showShare reads
	 * it.
	 */
	private String imageFilePath="/lybus/detail.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		AppConfig.getInstance().addActivity(this);
		initView();
	}
	private void initView(){
		downloadBtn=(Button)findViewById(R.id.btnDownload);
		shareBtn=(ImageButton)findViewById(R.id.ibtnRightMenu);
		backMenu=(TextView)findViewById(R.id.backMenu);
		backMenu.setOnClickListener(this);
		downloadBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backMenu:
			finish();
			break;
		case R.id.ibtnRightMenu:
			// The copy runs first so that the image file exists when the share dialog reads it.
			copyImage2Data(R.drawable.share);
			showShare();
			break;
		case R.id.btnDownload:
			Uri uri = Uri.parse(AppConfig.APK_DOWNLOAD_URL + AppConstant.UPDATE_APKNAME);
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}
	public void onBackPressed() {
		finish();
	}
	@SuppressWarnings("deprecation")
	private void showShare() {
		String shareURL="http://203.0.113.6:90/";
		// The SDK is initialised on every share, just before the OnekeyShare dialog is built.
		ShareSDK.initSDK(this);
		 OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		// 分享时Notification的图标和文字
		 oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		// title标题
		 oks.setTitle(getString(R.string.app_name)+"——最精准的洛阳公交查询软件");
		 // titleUrl标题跳转链接
		 oks.setTitleUrl(shareURL);
		 // text是分享文本
		 oks.setText(shareURL);
		// imagePath是图片的本地路径
		 oks.setImagePath(android.os.Environment
					.getExternalStorageDirectory().getPath()
					+imageFilePath);//确保SDcard下面存在此张图片
		// url链接
		 oks.setUrl(shareURL);   
	   // comment是对这条分享的评论
		 oks.setComment(getString(R.string.share_content));
	   // site是分享此内容的网站名称
		 oks.setSite(getString(R.string.app_name));
	   // siteUrl是分享此内容的网站地址
	     oks.setSiteUrl(shareURL);
		// 启动分享GUI
		 oks.show(this);
		}
	/**
	 * Copies the raw resource PicID into the file at imageFilePath, replacing any earlier copy.
	 */
	public void copyImage2Data(Integer PicID)
	{
//将图片资源复制到SD卡的lybus目录下
		Log.d("BusSearchActivity.java","devuser copyImage2Data----->Enter PicID=" + PicID);
		InputStream is = null;
		FileOutputStream fos = null;
		try 
		{
			String LogoFilePath = Environment.getExternalStorageDirectory().getPath()+imageFilePath;

			File file=new File(Environment.getExternalStorageDirectory().getPath()+"/lybus/");

			if(!file.exists()) 
				Log.d("BusSearchActivity.java","devuser copyImage2Data----->dir not exist");
			// mkdirs runs whether or not the directory exists; it returns false when the directory
			// is already there.
			boolean result=file.mkdirs(); 
			Log.d("BusSearchActivity.java","dir.mkdirs()----->result = " + result);
			is = getApplicationContext().getResources().openRawResource(PicID);
			Log.d("BusSearchActivity.java","copyImage2Data----->InputStream open"); 
			
			fos = new FileOutputStream(LogoFilePath);
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			byte []buffer = new byte[8192]; int count = 0;
			System.out.println("3");
			while((count = is.read(buffer)) > 0)
			{
				fos.write(buffer, 0, count);
				System.out.println("4");
			}
			}
			catch(Exception e)
			{
				// Errors are only printed, so showShare still runs even if the file could not be
				// written.
				e.printStackTrace();
			}
			finally
			{
				// Both streams are closed in finally, whether or not the copy succeeded.
				try
				{
					if (fos != null) fos.close();
					if (is != null) is.close();
				}
				catch (IOException e)
				{
				}
			}
		}
}
