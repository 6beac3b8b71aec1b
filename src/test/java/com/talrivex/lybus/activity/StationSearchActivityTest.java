/*
 * Opens StationSearchActivity with an empty intent, types into etSearch and waits for the
 * suggestions, which come back asynchronously. typeAndTap then taps the named row and returns the
 * intent the tap started. The tests check the suggestion order, the station intent and its type,
 * and the history_station preference. They also check that a late empty answer after the box is
 * cleared hides the list. Finally, the history written here is read by the station tab of a new
 * MainPageActivity: one row per name, and a place keeps the POINT type.
 */
package com.talrivex.lybus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivex.lybus.R;
import com.talrivex.lybus.TestUtil;
import com.talrivex.lybus.fragment.StationPage;
import com.talrivex.lybus.utils.SharedPreferenceHelper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The station search started by intent; its history as the station tab reads it. */
@RunWith(RobolectricTestRunner.class)
public class StationSearchActivityTest {

	private StationSearchActivity activity;

	@Before
	public void setUp() {
		TestUtil.useServerDb();
		// A new activity per test, over the database chosen by useServerDb.
		activity = Robolectric.buildActivity(StationSearchActivity.class, new Intent()).setup().get();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.lvStationList);
	}

	private List<String> rows() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a new row, so the text reflects the
			// current data.
			View row = list().getAdapter().getView(i, null, list());
			names.add(((TextView) row.findViewById(R.id.text1)).getText().toString());
		}
		return names;
	}

	/** Types the keyword, taps the row so named; returns what was started. */
	private Intent typeAndTap(String keyword, String name) throws Exception {
		((EditText) activity.findViewById(R.id.etSearch)).setText(keyword);
		// Both conditions are needed: the list may already be visible with the rows of an earlier
		// keyword.
		assertTrue(TestUtil.waitFor(() -> list().getVisibility() == View.VISIBLE && rows().contains(name)));
		int row = rows().indexOf(name);
		// No row view is passed; position and id are both the row index.
		list().performItemClick(null, row, row);
		// getNextStartedActivity removes the intent it returns, so each tap is checked on its own.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void typingShowsStationsAndTapOpensOneWithItsType() throws Exception {
		Intent intent = typeAndTap("广场", "周王城广场");
		// Three stations match the keyword, in the order the search returns them.
		assertEquals("[王城广场, 牡丹广场, 周王城广场]", rows().toString());
		TestUtil.assertOpensStation(intent, "周王城广场", "26路", "BUS_STATION", "34.663", "112.424");
		JSONArray history = new JSONArray(new SharedPreferenceHelper(activity).getValue("history_station"));
		// One tap stores one entry; its type field is what the station tab uses later.
		assertEquals(1, history.length());
		assertEquals("BUS_STATION", history.getJSONObject(0).getString("type"));
	}

	@Test
	public void aLateFailureUnderAnEmptyBoxShowsNoOldStations() throws Exception {
		typeAndTap("广场", "周王城广场");
		EditText box = (EditText) activity.findViewById(R.id.etSearch);
		box.setText("无此站");
		// The box is emptied before the search for the earlier text has answered.
		box.setText(""); // deleted before the answer (nothing found) comes
		// Running the queued main-looper work delivers that late empty answer. The list must stay
		// hidden instead of showing the rows left from the 广场 search.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, list().getVisibility());
	}

	@Test
	public void historyKeptOncePerNameAndReadByTheStationTab() throws Exception {
		typeAndTap("广场", "周王城广场");
		// The same station reached through another keyword must not make a second history entry.
		typeAndTap("周王城", "周王城广场");
		// 洛阳博物馆 is a place rather than a stop, so its intent carries POINT.
		assertEquals("POINT", typeAndTap("博物馆", "洛阳博物馆").getStringExtra("type"));

		MainPageActivity main = Robolectric.setupActivity(MainPageActivity.class);
		main.findViewById(R.id.btnTab2).performClick();
		View page = TestUtil.page(main, StationPage.class);
		ListView history = (ListView) page.findViewById(R.id.lvHistory);
		// The count is the two distinct names plus the clear-history row that ends the list; the
		// first-stored name stays first.
		assertEquals(3, history.getAdapter().getCount());
		// Row 1 is the museum; its stored type and latitude must come back in the intent.
		history.performItemClick(null, 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("洛阳博物馆", intent.getStringExtra("stationName"));
		assertEquals("POINT", intent.getStringExtra("type"));
		assertEquals("34.6598", intent.getStringExtra("latitude"));
	}
}
