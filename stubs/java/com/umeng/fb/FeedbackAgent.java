// Stand-in for the feedback service: shows a plain feedback form; nothing is sent anywhere.
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

public class FeedbackAgent {

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		EditText input = new EditText(context);
		input.setHint("请输入您的意见");
		// Both buttons only close the dialog, and the typed text is dropped; the SDK's call opens
		// its own feedback screen instead.
		new AlertDialog.Builder(context)
				.setTitle("意见反馈")
				.setView(input)
				.setPositiveButton("发送", null)
				.setNegativeButton("取消", null)
				.show();
	}
}
