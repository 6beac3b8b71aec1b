// Stand-in for the usage statistics service: nothing is counted or sent.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	/**
	 * debugOn is ignored; in the SDK it turns on debug logging.
	 */
	public static void setDebugOn(boolean debugOn) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
