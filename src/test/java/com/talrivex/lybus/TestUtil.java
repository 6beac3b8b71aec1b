/*
 * Helpers shared by the tests. It loads the H2 driver once, points the map-search and
 * server-database system properties at temporary files written by a test, and restores the shipped
 * values. It also checks intents, finds launcher pages and waits on the main looper. The two
 * properties are read at class load, so restoreData puts back exactly what was set when the tests
 * started. A test that calls useCity or useServerScript should call restoreData afterwards, as the
 * tests do in @After.
 */
package com.talrivex.lybus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talrivex.lybus.activity.BusLineListActivity;
import com.talrivex.lybus.activity.MainPageActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.concurrent.Callable;

/** Shared by the tests: the server stand-in's JDBC driver and waiting on the app's own threads. */
public final class TestUtil {

	/**
	 * Captured once when the class loads, before any test changes the properties.
	 */
	private static final String CITY = System.getProperty("baidu.data");
	private static final String SERVER = System.getProperty("lybus.db.url");

	static {
		// DriverManager hands a driver only to code that sees its class: register H2 in the sandbox.
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private TestUtil() {
	}

	/** Loads the SQL server stand-in's driver into this sandbox. */
	public static void useServerDb() {
	}

	/** Points the map-search stand-in at a city file of the test's own. */
	public static void useCity(String json) throws IOException {
		// The JSON is written to a temp file and only its path goes into the property.
		System.setProperty("baidu.data", dataFile(".json", json).getPath());
	}

	/** Points DbDaoImpl at an in-memory server of the test's own, made by the given script. */
	public static void useServerScript(String name, String sql) throws IOException {
		// The in-memory database is named per test and runs in SQL Server mode; the script runs
		// when a connection opens. Backslashes are turned into forward slashes so a Windows path
		// works inside the quoted SQL.
		System.setProperty("lybus.db.url", "jdbc:h2:mem:" + name + ";MODE=MSSQLServer;INIT=RUNSCRIPT FROM '"
				+ dataFile(".sql", sql).getAbsolutePath().replace('\\', '/') + "'");
	}

	/** Puts the shipped city file and server script back. */
	public static void restoreData() {
		System.setProperty("baidu.data", CITY);
		System.setProperty("lybus.db.url", SERVER);
	}

	/**
	 * The file lives in the system temp folder and is deleted when the JVM exits, not when the
	 * test ends.
	 */
	private static File dataFile(String suffix, String text) throws IOException {
		File file = File.createTempFile("lybus", suffix);
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Checks that the intent opens the station screen for this stop or place. */
	public static void assertOpensStation(Intent intent, String name, String address, String type,
			String latitude, String longitude) {
		assertEquals(BusLineListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(name, intent.getStringExtra("stationName"));
		assertEquals(address, intent.getStringExtra("stationAddress"));
		assertEquals(type, intent.getStringExtra("type"));
		assertEquals(latitude, intent.getStringExtra("latitude"));
		assertEquals(longitude, intent.getStringExtra("longitude"));
	}

	/** The view of the launcher's page that the given fragment class shows. */
	public static View page(MainPageActivity main, Class<? extends Fragment> type) {
		// If several fragments match, the last one found wins; null comes back when none matches
		// or its view is not created.
		View page = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				page = f.getView();
			}
		}
		return page;
	}

	/**
	 * Runs the main looper (search results and the app's runOnUiThread posts) until the condition
	 * holds, for at most ten seconds. Returns whether it held.
	 */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Ten seconds of real time, since the app's threads run outside the looper.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The looper is idled before every check, so a condition already met by pending posts
			// returns at once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// A short pause lets background threads make progress between checks.
			Thread.sleep(20);
		}
	}
}
