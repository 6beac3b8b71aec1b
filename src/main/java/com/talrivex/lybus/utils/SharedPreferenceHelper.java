/*
 * Reads and writes string and int values in one named SharedPreferences file, and stores
 * serialized objects in private app files. Each preference method fetches the SharedPreferences on
 * first use and caches it. The one-argument constructor uses a fixed file name. setObj and getObj
 * are paired by a file name passed on each call, separate from the preferences file.
 */
package com.talrivex.lybus.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SharedPreferenceHelper {
	private Context mContext;
	private SharedPreferences mSharedPreference;
	private String mFileName;

	public SharedPreferenceHelper(Context pContext, String fileName) {
		super();
		mContext = pContext;
		mFileName = fileName;
	}

	public SharedPreferenceHelper(Context pContext) {
		super();
		mContext = pContext;
		mFileName = "lybus_sharedfile";
	}

	/**
	 * A missing key returns an empty string, so callers cannot tell it apart from a stored "".
	 */
	public String getValue(String key) {
		if (mSharedPreference == null) {
			mSharedPreference = mContext.getSharedPreferences(mFileName, 0);
		}
		return mSharedPreference.getString(key, "");
	}

	public void setValue(String key, String value) {
		if (mSharedPreference == null) {
			mSharedPreference = mContext.getSharedPreferences(mFileName, 0);
		}
		SharedPreferences.Editor editor = mSharedPreference.edit();
		editor.putString(key, value);
		// commit writes synchronously and blocks the calling thread until the write to disk
		// returns.
		editor.commit();
	}
	public void setIntValue(String key, int value){
		if (mSharedPreference == null) {
			mSharedPreference = mContext.getSharedPreferences(mFileName, 0);
		}
		SharedPreferences.Editor editor = mSharedPreference.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	/**
	 * defaultVer is returned only when the key is absent.
	 */
	public int getIntValue(String key,int defaultVer){
		if (mSharedPreference == null) {
			mSharedPreference = mContext.getSharedPreferences(mFileName, 0);
		}
		return mSharedPreference.getInt(key, defaultVer);
	}
	public void setObj(String fileName, Object pObject) {
		FileOutputStream outStream = null;
		ObjectOutputStream objectStream = null;
		try {
			outStream = mContext.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			objectStream = new ObjectOutputStream(outStream);
			objectStream.writeObject(pObject);
			outStream.getFD().sync();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the object stream also closes the underlying file stream.
			if (objectStream != null) {
				try {
					objectStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Every exception is swallowed, so this returns null when the file is missing, unreadable or
	 * holds an unknown class. Callers must check for null and cast the result.
	 */
	public Object getObj(String fileName) {
		FileInputStream inStream = null;
		ObjectInputStream objectStream = null;
		Object result = null;
		try {
			inStream = mContext.getApplicationContext().openFileInput(fileName);
			objectStream = new ObjectInputStream(inStream);
			result = objectStream.readObject();
			inStream.close();
		} catch (Exception e) {
			// 读取失败时返回已读到的结果（可能为 null）
		} finally {
			// Closing objectStream also closes inStream. The else branch closes inStream when only
			// the file was opened.
			if (objectStream != null) {
				try {
					objectStream.close();
				} catch (IOException e) {
				}
			} else if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
}
