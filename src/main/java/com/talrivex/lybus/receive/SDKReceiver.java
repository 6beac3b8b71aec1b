/*
 * Shows a long toast when a broadcast's action is one of two fixed strings and ignores every other
 * action.
 */
package com.talrivex.lybus.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * 构造广播监听类，监听 SDK key 验证以及网络异常广播
 */
public class SDKReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String s = intent.getAction();
        // equals is called on the action itself, so an intent with no action would throw a
        // NullPointerException here.
        if (s.equals("permission check error")) {
            Toast.makeText(context.getApplicationContext(), "key 验证失败", Toast.LENGTH_LONG).show();
        } else if (s.equals("network error")) {
            Toast.makeText(context.getApplicationContext(), "网络错误", Toast.LENGTH_LONG).show();
        }
    }
}
