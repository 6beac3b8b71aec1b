/*
 * Checks whether GPS can be used and opens the system location settings.
 */
package com.talrivex.lybus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.List;

/**
 * GPS 相关
 */
public class GpsUtils {

	/** 有 GPS 且已打开时返回 true */
	public static boolean hasGPSDevice(Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return false;
		}
		List<String> providers = lm.getAllProviders();
		// The device must list a GPS provider and that provider must be switched on; a device
		// without GPS returns false rather than throwing.
		return providers != null && providers.contains(LocationManager.GPS_PROVIDER)
				&& lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** 打开系统的定位设置 */
	public static void openSetting(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
