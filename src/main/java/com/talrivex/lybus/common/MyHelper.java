/*
 * String and keyboard helpers shared by the screens.
 */
package com.talrivex.lybus.common;

import android.content.Context;
import android.util.Pair;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;

public class MyHelper {

	/**
	 * 公交线路的名称形如 "线路名(起点-终点)"：返回线路名和起点-终点。例如 "1路(A-B)" 得到 "1路" 和 "A-B"。
	 * 无括号时整体作为线路名，起点-终点为空。
	 */
	public static Pair<String, String> splitLineName(String text) {
		// The first "(" and the last ")" are used, so nested brackets stay in the second part:
		// "1路(A(东)-B)" gives "1路" and "A(东)-B".
		int firstIndex = text.indexOf("(");
		int lastIndex = text.lastIndexOf(")");
		// A ")" before the "(" or a missing bracket falls back to the whole text as the name; an
		// empty pair "1路()" gives "1路" and "".
		if (firstIndex >= 0 && lastIndex > firstIndex) {
			return new Pair<String, String>(text.substring(0, firstIndex),
					text.substring(firstIndex + 1, lastIndex));
		}
		return new Pair<String, String>(text, "");
	}

	/**
	 * 列表滚动时隐藏输入框的软键盘，第二个输入框可为 null
	 */
	public static class ScrollCloseKeyBoard implements AbsListView.OnScrollListener {
		private Context mContext;
		private EditText mEditText1, mEditText2;

		public ScrollCloseKeyBoard(Context context, EditText editText1, EditText editText2) {
			mContext = context;
			mEditText1 = editText1;
			mEditText2 = editText2;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a scroll started by touch or a fling hides the keyboard; returning to idle does
			// nothing.
			if (scrollState == SCROLL_STATE_IDLE) {
				return;
			}
			// Each call looks the input method service up again from the stored context, and gives
			// up if the service is unavailable.
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm == null) {
				return;
			}
			// Each field is optional; its window token is used so the keyboard closes no matter
			// which field has focus.
			if (mEditText1 != null) {
				imm.hideSoftInputFromWindow(mEditText1.getWindowToken(), 0);
			}
			if (mEditText2 != null) {
				imm.hideSoftInputFromWindow(mEditText2.getWindowToken(), 0);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	}
}
