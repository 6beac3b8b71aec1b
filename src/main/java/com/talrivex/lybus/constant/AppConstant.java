/*
 * Shared constants: request result codes 1 and 0, and the file names used when checking for an app
 * update and saving it.
 */
package com.talrivex.lybus.constant;

public class AppConstant {

	/** 请求成功 */
	public static final int	REQUEST_SUC		= 1;
	/** 请求失败 */
	public static final int	REQUEST_FAIL	= 0;
	
	/** 检测版本 */
	public static final String UPDATE_VERJSON = "lybus.txt"; 
	/** 下载文件名 */
	public static final String UPDATE_SAVENAME = "lybus.apk";
	/** APK文件名 */
	public static final String UPDATE_APKNAME  ="lybus.apk"; 
}
