/*
 * Tests the line search screen: typing a line number fills the result list, and tapping a row
 * starts BusLineStationActivity with that row's line name and direction. The tall h1000dp screen
 * lets both result rows be laid out as children, so they can be read and clicked directly. The
 * tapped lines are also checked in the JSON history the screen keeps in shared preferences.
 */
package com.talrivex.lybus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivex.lybus.R;
import com.talrivex.lybus.TestUtil;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The line search screen started by intent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LineSearchActivityTest {

	@Before
	public void setUp() {
		// The search reads its lines from the server database that TestUtil prepares.
		TestUtil.useServerDb();
	}

	private static void tap(ListView list, int position, String name, String address, LineSearchActivity a) {
		// The row view, position and id are all the same row, as a real tap would pass them.
		list.performItemClick(list.getChildAt(position), position, position);
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Each tap must start the line screen with the "buslineName" and "address" extras that
		// BusLineStationActivity reads.
		assertEquals(BusLineStationActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(name, intent.getStringExtra("buslineName"));
		assertEquals(address, intent.getStringExtra("address"));
	}

	@Test
	public void listsLinesAndOpensTheTappedOne() throws Exception {
		LineSearchActivity a = Robolectric.buildActivity(LineSearchActivity.class, new Intent()).setup().get();
		((EditText) a.findViewById(R.id.etSearch)).setText("5");
		final ListView list = (ListView) a.findViewById(R.id.lvStationList);
		// Results arrive asynchronously after the text changes. Two rows are expected, one for
		// each direction of 5路.
		assertTrue(TestUtil.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2));
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText()).append(' ')
					.append(((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText()).append(';');
		}
		// text1 holds the line name and text2 the direction, so each row becomes "name
		// direction;".
		assertEquals("5路 王城公园-丽景门;5路 丽景门-王城公园;", rows.toString());

		// The second row is tapped first. The history later keeps this direction for 5路, so the
		// second 5路 tap does not replace the stored entry.
		tap(list, 1, "5路", "丽景门-王城公园", a);
		tap(list, 0, "5路", "王城公园-丽景门", a);
		((EditText) a.findViewById(R.id.etSearch)).setText("26");
		// A new search reuses the same list, so the wait also requires the first row to read 26路.
		// Otherwise the old 5路 rows, also two in number, would pass.
		assertTrue(TestUtil.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2
				&& ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().equals("26路")));
		tap(list, 0, "26路", "王城公园-青年宫", a);

		// The line tab's history (kept once per name) gets both lines.
		JSONArray history = new JSONArray(a.getSharedPreferences("lybus_sharedfile", Context.MODE_PRIVATE)
				.getString("history_line", ""));
		// Two entries, one for 5路 and one for 26路, in the order they were first tapped.
		assertEquals(2, history.length());
		assertEquals("5路", history.getJSONObject(0).getString("name"));
		assertEquals("丽景门-王城公园", history.getJSONObject(0).getString("address"));
		assertEquals("26路", history.getJSONObject(1).getString("name"));
	}
}
