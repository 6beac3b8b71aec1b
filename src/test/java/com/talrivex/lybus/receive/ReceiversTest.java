/*
 * Checks, under Robolectric, what the app's broadcast receivers do with broadcasts sent through
 * the application. Every broadcast goes through send(), which drains the main looper so the
 * receivers have finished before anything is asserted. One test expects one toast per error
 * broadcast. The other sets up MainPageActivity and then walks connectivity through mobile, none
 * and Wi-Fi, reading the static AppConfig.NetWorkState and LocSession.networkReady after each
 * step.
 */
package com.talrivex.lybus.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.talrivex.lybus.TestUtil;
import com.talrivex.lybus.activity.MainPageActivity;
import com.talrivex.lybus.config.AppConfig;
import com.talrivex.lybus.config.LocSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		// Delivery is queued on the main looper; without idling it the receivers would not yet
		// have run when the assertions read toasts or state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sdkBroadcastsShowToasts() {
		send("permission check error");
		assertEquals("key 验证失败", ShadowToast.getTextOfLatestToast());
		send("network error");
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
		// Two toasts in all means each broadcast made exactly one.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void connectivityChangesKeepNetworkState() {
		TestUtil.useServerDb();
		Robolectric.setupActivity(MainPageActivity.class);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		send(ConnectivityManager.CONNECTIVITY_ACTION);
		// A mobile connection is stored as 2, and the steps below expect 0 for no network and 1
		// for Wi-Fi, so each assertion also shows the value from the step before was overwritten.
		assertEquals(2, AppConfig.NetWorkState);
		assertTrue(LocSession.networkReady);

		shadowOf(cm).setActiveNetworkInfo(null);
		send(ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals(0, AppConfig.NetWorkState);
		assertFalse(LocSession.networkReady);

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		send(ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals(1, AppConfig.NetWorkState);
		assertTrue(LocSession.networkReady);
	}
}
