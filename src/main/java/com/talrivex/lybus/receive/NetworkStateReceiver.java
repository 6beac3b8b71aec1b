/*
 * Runs on every network broadcast it receives. It reads the connection type once and stores it
 * both as AppConfig.NetWorkState and as a ready flag in LocSession.
 */
package com.talrivex.lybus.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrivex.lybus.config.AppConfig;
import com.talrivex.lybus.config.LocSession;
import com.talrivex.lybus.utils.NetworkUtils;

/**
 * 网络变化时更新网络状态
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int state = NetworkUtils.getNetworkState(context);
		AppConfig.NetWorkState = state;
		// Any connected type, wifi or mobile, counts as ready.
		LocSession.networkReady = state != NetworkUtils.NETWORK_NONE;
	}
}
