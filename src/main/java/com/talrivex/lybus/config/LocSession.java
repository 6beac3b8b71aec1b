/*
 * Holds app-wide static state shared between screens: the fixed city name, one shared DbDaoImpl
 * behind CommonDao, the home-page ad list, a network flag, and the start, end and route chosen for
 * transfer search. The static initializer registers image callbacks on the shared SD-card image
 * cache. AppConfig.initDb reads IMAGE_SD_CACHE, which forces this class to initialize first, so
 * the listener is already attached when initData is called.
 */
package com.talrivex.lybus.config;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import cn.trinea.android.common.entity.FailedReason;
import cn.trinea.android.common.service.impl.ImageSDCardCache;
import cn.trinea.android.common.util.CacheManager;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.talrivex.lybus.R;
import com.talrivex.lybus.dao.CommonDao;
import com.talrivex.lybus.dao.impl.DbDaoImpl;

import java.util.ArrayList;

public class LocSession {

	public static final String  city                          = "洛阳";
	
	/**
	 * A single instance serves every caller, so the filter fields that DbDaoImpl.getHost stores
	 * are shared as well.
	 */
	public static CommonDao commonDao = new DbDaoImpl();

	public static ArrayList<Pair<String, String>> imageUrlList; // 首页广告
	
	/** 图片SDCard缓存 */
	public static final String TAG_Image_CACHE = "image_sdcard_cache";
	/**
	 * This instance is obtained from CacheManager when the class loads, and the static block below
	 * attaches its listener to this same instance.
	 */
	public static final ImageSDCardCache IMAGE_SD_CACHE = CacheManager.getImageSDCardCache();
	
	/* 网络是否可用*/
	public static boolean        networkReady                 = false;
	
	public static int MainPageIndex = -1;
	
	/** 换乘查询相关 */
	public static TransitRouteLine line; // 路线对象
	
	public static LatLng transferStartLatlng = null; // 起点经纬度
	public static LatLng transferEndLatlng = null; // 终点经纬度
	public static String transferStart = null; // 起点标题
	public static String transferEnd = null; // 终点标题
	public static boolean isTransferBack = false; //换乘返回用
	
	static {
		
		// 初始化图片Cache
		ImageSDCardCache.OnImageSDCallbackListener imageCallBack = new ImageSDCardCache.OnImageSDCallbackListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void onPreGet(String imageUrl, View view) {
				
				// Before loading starts, the view shows the loading placeholder, centered without
				// being scaled up.
				if(view != null && view instanceof ImageView) {
					((ImageView) view).setImageResource(R.drawable.list_thumbnail_loading_ss);
					((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
			}

			@Override
			public void onGetSuccess(String imageUrl, String imagePath, View view,
					boolean isInCache) {
				
				if(view != null && imageUrl != null && imagePath != null) {
					if(view instanceof ImageView) {
						// The cached file is decoded at full size; if decoding returns null, the
						// view keeps whatever placeholder it already shows.
						Bitmap bm  = BitmapFactory.decodeFile(imagePath);
						if (bm != null) {
							((ImageView) view).setImageBitmap(bm);
							
						}
					}
				}
			}

			@Override
			public void onGetFailed(String imageUrl, String imagePath, View view,
					FailedReason failedReason) {
				
				// On failure, the view is reset to the same placeholder used while loading.
				if(view != null) {
					if(view instanceof ImageView) {
						((ImageView) view).setImageResource(R.drawable.list_thumbnail_loading_ss);
					}
				}
			}

			// A cache miss triggers no action here.
			@Override
			public void onGetNotInCache(String imageUrl, View view) {
				
			}
		};
		LocSession.IMAGE_SD_CACHE.setOnImageSDCallbackListener(imageCallBack);
		
	}
}
