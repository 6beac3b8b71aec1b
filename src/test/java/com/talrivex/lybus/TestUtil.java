package com.talrivex.lybus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Shared by the tests: the server stand-in's JDBC driver and waiting on the app's own threads. */
public final class TestUtil {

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

	/**
	 * Runs the main looper (search results and the app's runOnUiThread posts) until the condition
	 * holds, for at most ten seconds. Returns whether it held.
	 */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}
}
