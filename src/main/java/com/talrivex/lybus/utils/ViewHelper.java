/*
 * Screen-size and keyboard helpers used by the activities.
 */
package com.talrivex.lybus.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 界面相关的工具方法
 */
public class ViewHelper {

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/** dip 转 px */
	public static int dip2px(Context context, float dipValue) {
		// Adding 0.5 before truncation rounds to the nearest pixel: 1 dip at density 2.75 gives
		// 3.25, so 3 px.
		return (int) (dipValue * getDisplayMetrics(context).density + 0.5f);
	}

	/** 隐藏软键盘 */
	public static void closeKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View view = activity.getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to use, so nothing is hidden.
		if (view != null && imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
