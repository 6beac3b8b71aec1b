/*
 * Application subclass that, at process start, initializes the Baidu map SDK, stores itself and
 * its context in static fields, opens the local SQLite helper, prepares storage directories and
 * reads the installed version. Other classes read these statics (sqliteHelper, context,
 * NetWorkState, the path and version fields), so they hold values only after onCreate has run. It
 * also keeps a list of activities registered through addActivity so that exit and exitClass can
 * finish them together. A single reusable Toast backs alert.
 */
package com.talrivex.lybus.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.talrivex.lybus.db.SqliteHelper;
import com.talrivex.lybus.receive.SDKReceiver;
import com.talrivex.lybus.utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppConfig extends Application {

    private static AppConfig   mApp;
    
	public static Context      context;
	/** 网络状态 */
	public static int          NetWorkState               = 0;
	/** DB Name */
	private static final String DB_NAME                    = "lybus.db";
	public static SqliteHelper sqliteHelper                = null;

	/** SDCard Path */
	public static String       SdcardDataDir;
	/** 下载APK路径 */
	public static String       DownloadPath;
	/** 程序名字 */
	public static String       AppName;
	/** 当前版本 */
	public static int          VersionCode;
	/** 当前版本名 */
	public static String       VersionName;
	/** 升级路径 */
	public static String       ApkDownloadUrl                = null;
	/**
	 * The server base URL comes from the lybus.server system property, with a built-in fallback.
	 * APK_DOWNLOAD_URL appends "update/" directly, so the base must end with a slash.
	 */
	public final static String ROMATEURL                    = System.getProperty("lybus.server", "http://203.0.113.6:87/");
	public final static String APK_DOWNLOAD_URL            = ROMATEURL + "update/";

	/**
	 * Holds every activity passed to addActivity; neither exit nor exitClass clears it.
	 */
	private List<Activity>     activities;
	private Toast              mToast;

	@Override
	public void onCreate() {
		super.onCreate();
		// The map SDK is initialized before anything else; the receiver then listens for the two
		// SDK error actions named in the filter.
		SDKInitializer.initialize(this);
		IntentFilter sdkFilter = new IntentFilter("permission check error");
		sdkFilter.addAction("network error");
		registerReceiver(new SDKReceiver(), sdkFilter);
		
		// mApp and context must be set before initDb, which passes context to the image cache and
		// to SqliteHelper.
		mApp = this;
		context = getApplicationContext();
		activities = new ArrayList<>();
		initDb();
		initEnv();
		initLocalVersion();
	}

	private void initDb() {
		LocSession.IMAGE_SD_CACHE.initData(context, LocSession.TAG_Image_CACHE);
		try {
			// If newInstance or cleanTbale throws, the exception is only printed. sqliteHelper
			// then keeps its previous value, which is null when newInstance itself threw.
			sqliteHelper = SqliteHelper.newInstance(context);
			sqliteHelper.cleanTbale(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initEnv() {
		AppName = "lybus";
		DownloadPath = "/download";
		// SDCard路径
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File file = new File(Environment.getExternalStorageDirectory().getPath() + "/lybus/");

			if (!file.exists()) {
				if (file.mkdirs()) {
					SdcardDataDir = file.getAbsolutePath();
				}
			} else {
				SdcardDataDir = file.getAbsolutePath();
			}
			DownloadPath = SdcardDataDir + DownloadPath;
			file = new File(DownloadPath);
			if (!file.exists()) {
				if (file.mkdirs()) {
					DownloadPath = file.getAbsolutePath();
				}
			}
		}

		// This method samples the network state once, when it runs at startup.
		NetWorkState = NetworkUtils.getNetworkState(this);
	}

	public void initLocalVersion() {
		try {
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_CONFIGURATIONS);
			AppConfig.VersionCode = pinfo.versionCode;
			AppConfig.VersionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static AppConfig getInstance() {
		return mApp;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		// Removing through a singleton collection drops every occurrence, so an activity that was
		// added twice is removed completely.
		activities.removeAll(Collections.singleton(activity));
	}

	public void exit() {
		for (Activity a : activities) {
			if (a != null) {
				a.finish();
			}
		}
		// Every tracked activity is asked to finish before the process terminates with status 0.
		System.exit(0);
	}

	public void exitClass() {
		for (Activity a : activities) {
			if (a != null) {
				a.finish();
			}
		}
	}

	public void alert(String message) {
		// One Toast is reused: the first call creates it, and later calls replace its text and
		// duration on that same instance.
		if (mToast == null) {
			mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(message);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
}
