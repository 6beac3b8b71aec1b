// Stand-in for the map-search SDK's start-up call: there is no key or engine to set up here, so it does nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
