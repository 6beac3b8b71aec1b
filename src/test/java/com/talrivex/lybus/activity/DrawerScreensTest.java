/*
 * Tests the screens reached from MainPageActivity's drawer: share, about and feedback. `open` taps
 * a drawer row, checks which activity the row's intent names, and then builds that activity from
 * the same intent, acting as the system would. The share test follows the copied picture into the
 * chooser and the download link. The about test checks its texts and that a destroyed screen is
 * removed from AppConfig's private activities list. Feedback opens a dialog instead of a screen.
 */
package com.talrivex.lybus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.talrivex.lybus.R;
import com.talrivex.lybus.TestUtil;
import com.talrivex.lybus.config.AppConfig;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

	/**
	 * Built fresh in setUp for every test, so earlier taps never leave intents queued on it.
	 */
	private MainPageActivity main;

	@Before
	public void setUp() {
		TestUtil.useServerDb();
		main = Robolectric.setupActivity(MainPageActivity.class);
	}

	/** Taps a drawer row and starts the screen it asks for, as Android would. */
	private <T extends Activity> T open(int row, Class<T> screen) {
		main.findViewById(row).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		// Fails early if a drawer row starts the wrong screen, before building the activity.
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	@Test
	public void shareCopiesPictureOpensChooserAndDownloadLink() throws Exception {
		ShareActivity share = open(R.id.slide_menu_share, ShareActivity.class);

		// The right menu button first writes the share drawable's raw bytes to lybus/detail.png on
		// external storage, and then starts a chooser for that file.
		share.findViewById(R.id.ibtnRightMenu).performClick();
		File picture = new File(Environment.getExternalStorageDirectory(), "lybus/detail.png");
		byte[] expected;
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.share)) {
			expected = in.readAllBytes();
		}
		// The written file must match the resource byte for byte.
		assertArrayEquals(expected, Files.readAllBytes(picture.toPath()));
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real SEND intent, which carries the file URI as its stream and a
		// subject that starts with the app name.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("公交指南"));

		share.findViewById(R.id.btnDownload).performClick();
		Intent view = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The download link is the lybus.server property with "update/lybus.apk" appended
		// directly.
		assertEquals(System.getProperty("lybus.server") + "update/lybus.apk", view.getDataString());

		share.findViewById(R.id.backMenu).performClick();
		assertTrue(share.isFinishing());
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		AboutUsActivity about = open(R.id.slide_menu_aboutUs, AboutUsActivity.class);
		assertEquals("公交指南", ((TextView) about.findViewById(R.id.tvAboutName)).getText().toString());
		assertEquals("当前版本v1.0", ((TextView) about.findViewById(R.id.tvAboutVersion)).getText().toString());
		about.findViewById(R.id.tvBack).performClick();
		assertTrue(about.isFinishing());
		// A second about screen is built and destroyed on its own, so the check does not depend on
		// the first screen's finish.
		ActivityController<AboutUsActivity> closed = Robolectric.buildActivity(AboutUsActivity.class).setup().destroy();
		// The list is private to AppConfig, so it is read through reflection.
		Field activities = AppConfig.class.getDeclaredField("activities"); // the app lets destroyed screens go
		activities.setAccessible(true);
		assertFalse(((List<?>) activities.get(AppConfig.getInstance())).contains(closed.get()));
	}

	@Test
	public void feedbackShowsForm() {
		// Feedback starts no activity; it shows an alert dialog at once.
		main.findViewById(R.id.slide_menu_feedBack).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(form.isShowing());
		assertEquals("意见反馈", shadowOf(form).getTitle().toString());
		// The dialog's custom view is a bare EditText where the text is typed.
		assertTrue(shadowOf(form).getView() instanceof EditText);
	}
}
