package com.talrivex.lybus.common;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;

public class MyHelper {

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
			if (scrollState == SCROLL_STATE_IDLE) {
				return;
			}
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm == null) {
				return;
			}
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
