/*
 * Tests MainPageActivity's launch, tabs, drawer and double-back exit, plus its update check and
 * download. The update check runs against a local HttpServer bound to the port in the lybus.server
 * property. On that server, paths ending in /lybus.txt return the `versions` JSON and every other
 * /update/ path returns the 3000-byte `APK`. `versions` and the `apkSent` gate are fields that
 * each test sets before the activity starts, and the server threads read them. `joinUpdateThreads`
 * waits for the activity's own check threads and then runs whatever they posted, so results can be
 * asserted without polling.
 */
package com.talrivex.lybus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talrivex.lybus.R;
import com.talrivex.lybus.TestUtil;
import com.talrivex.lybus.config.AppConfig;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {

	private static final byte[] APK = new byte[3000]; // three reads of the 1024-byte buffer
	private HttpServer server;
	/**
	 * The version list is volatile because the server's handler thread reads it. A single verCode
	 * 1 means no update is offered.
	 */
	private volatile String versions = "[{\"verCode\":\"1\"}]";
	/**
	 * Gate for sending the package. It is already complete by default, so the package goes out at
	 * once; one test swaps in an incomplete future to hold the download open.
	 */
	private volatile CompletableFuture<Void> apkSent = CompletableFuture.completedFuture(null);

	@Before
	public void setUp() throws Exception {
		TestUtil.useServerDb();
		// External storage must be mounted, or the app has nowhere to store the downloaded
		// package.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppConfig.getInstance().initEnv();
		// The update server the app is pointed at (lybus.server, 127.0.0.1:18787 under surefire).
		int port = URI.create(System.getProperty("lybus.server")).getPort();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/update/", ex -> {
			// Only the path suffix is checked, so any other path under /update/ receives the
			// package bytes.
			boolean list = ex.getRequestURI().getPath().endsWith("/lybus.txt");
			byte[] body = list ? versions.getBytes(StandardCharsets.UTF_8) : APK;
			if (!list) {
				apkSent.join(); // a slow network: the package comes when the test lets it
			}
			// Sending the exact length lets the app know the total size, which is why the progress
			// bar's maximum equals APK.length.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// One test stops the server itself and sets the field to null.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void launchShowsPagesTabsDrawerAndBackTwiceQuits() throws Exception {
		MainPageActivity activity = Robolectric.setupActivity(MainPageActivity.class);
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppConfig);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Three pages, where tab 3 selects index 2 and tab 2 selects index 1.
		assertEquals(3, pager.getAdapter().getCount());
		activity.findViewById(R.id.btnTab3).performClick();
		assertEquals(2, pager.getCurrentItem());
		activity.findViewById(R.id.btnTab2).performClick();
		assertEquals(1, pager.getCurrentItem());

		activity.getSupportActionBar().getCustomView().findViewById(R.id.ibtnLeftMenu).performClick();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.layDrawer);
		assertTrue(TestUtil.waitFor(() -> { // no frames are drawn here: run the slide's steps
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawer.computeScroll();
			return drawer.isDrawerOpen(Gravity.START);
		}));
		assertEquals("当前版本v1.0", ((TextView) activity.findViewById(R.id.tvCurVersion)).getText().toString());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back is consumed: it only shows the "press again" toast and does not finish
		// the activity.
		assertTrue(activity.dispatchKeyEvent(back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		final int[] status = {-1};
		// This SecurityManager turns System.exit into an exception and records the status code, so
		// the test JVM keeps running. checkPermission allows everything, including removing the
		// manager again in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			activity.dispatchKeyEvent(back);
			// Reached only if the second back returns without calling System.exit.
			fail("a second back within 2 s quits");
		} catch (SecurityException e) {
			assertEquals(0, status[0]);
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void newerVersionIsDownloadedThenRejectedBySignatureCheck() throws Exception {
		// The newest entry, verCode 2, comes first and is above this build's version 1, so the
		// launch check offers an update.
		versions = "[{\"verCode\":\"2\"},{\"verCode\":\"1\"}]";
		MainPageActivity activity = Robolectric.setupActivity(MainPageActivity.class);
		assertTrue(TestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(0, ShadowToast.shownToastCount()); // the launch check is silent
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否现在更新？", shadowOf(confirm).getMessage().toString());

		// Accepting downloads all 3000 bytes. The package then fails its signature check, so the
		// file is deleted and no install screen starts.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestUtil.waitFor(() -> "更新包校验失败".equals(ShadowToast.getTextOfLatestToast())));
		ProgressDialog bar = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The bar's maximum and progress both reach the full length, which shows the whole package
		// was read before the check.
		assertEquals(APK.length, bar.getMax());
		assertEquals(APK.length, bar.getProgress());
		assertFalse(bar.isShowing());
		assertFalse(new File(AppConfig.SdcardDataDir, "lybus.apk").exists());
		assertNull(shadowOf(activity).getNextStartedActivity()); // nothing installed
	}

	@Test
	public void cancelWhileConnectingStopsTheDownload() throws Exception {
		versions = "[{\"verCode\":\"2\"}]";
		// An incomplete gate makes the server hold the package until the progress dialog has been
		// cancelled.
		apkSent = new CompletableFuture<Void>();
		Robolectric.setupActivity(MainPageActivity.class);
		assertTrue(TestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the download's progress dialog appear before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog bar = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		bar.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The package is released only after the cancel, and the join then waits for the download
		// thread to end.
		apkSent.complete(null);
		joinUpdateThreads();
		assertNull(ShadowToast.getTextOfLatestToast()); // no signature check: nothing was installed
		// Progress stays below 3000, which shows the cancel stopped the read early.
		assertTrue(bar.getProgress() < APK.length);
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-mdpi")
	public void drawerOnA480PixelScreen() {
		MainPageActivity activity = Robolectric.setupActivity(MainPageActivity.class);
		// At mdpi 480dp is 480 pixels, and the drawer panel must be 380 pixels wide on that
		// screen.
		assertEquals(380, activity.findViewById(R.id.menu_layout).getLayoutParams().width);
	}

	@Test
	public void checkFromDrawerTellsLatestAndShowsNothingWhenServerIsDown() throws Exception {
		MainPageActivity activity = Robolectric.setupActivity(MainPageActivity.class);
		// The launch check is allowed to finish first; with verCode 1 it shows no toast.
		joinUpdateThreads();
		assertEquals(0, ShadowToast.shownToastCount());

		// A check from the drawer always says it is checking, then reports that this is the newest
		// version.
		activity.findViewById(R.id.slide_menu_checkNewVersion).performClick();
		assertEquals("正在检测更新", ShadowToast.getTextOfLatestToast());
		assertTrue(TestUtil.waitFor(() -> "当前版本已经是最新版".equals(ShadowToast.getTextOfLatestToast())));

		// With the server stopped, the check fails to connect and shows nothing beyond its first
		// toast: no dialog and no error toast.
		server.stop(0);
		server = null;
		activity.findViewById(R.id.slide_menu_checkNewVersion).performClick();
		int shown = ShadowToast.shownToastCount();
		assertEquals("正在检测更新", ShadowToast.getTextOfLatestToast());
		joinUpdateThreads();
		assertEquals(shown, ShadowToast.shownToastCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Waits for the update check's own threads to end, then runs what they posted. */
	private static void joinUpdateThreads() throws InterruptedException {
		// Matches threads whose class name starts with MainPageActivity's name, meaning Thread
		// classes nested in it. Each is given up to 10 s to end.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(MainPageActivity.class.getName())) {
				t.join(10000);
			}
		}
		// Runs the toasts and dialogs those threads posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
