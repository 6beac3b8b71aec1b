/*
 * Tests the station tab (btnTab2) of MainPageActivity, with launch run again to act as a fresh
 * start of the app. rows reads each list through its adapter, so it does not depend on layout.
 * pickAndSearch types, picks a named suggestion and presses search, and returns the intent that
 * was started. The tests cover the suggestion order, opening a station with its line, type and
 * coordinates, and history reopening and clearing that persist across launches. They also cover
 * suggestions after the fragment's view is rebuilt and the retry on an empty answer. Finally, they
 * check that history keeps each name once, with POINT places keeping address and coordinates, and
 * that 起点 on the station screen fills the transfer tab's start.
 */
package com.talrivex.lybus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivex.lybus.R;
import com.talrivex.lybus.TestUtil;
import com.talrivex.lybus.activity.BusLineListActivity;
import com.talrivex.lybus.activity.MainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The station tab's suggestions, search, history; the history rules. */
@RunWith(RobolectricTestRunner.class)
public class StationPageTest {

	private MainPageActivity activity;
	private View page;

	@Before
	public void setUp() {
		TestUtil.useServerDb();
		// Every test starts on the station tab.
		launch();
	}

	@After
	public void tearDown() {
		// Undoes stored data such as the history_station entries the tests write.
		TestUtil.restoreData();
	}

	/** Starts the launcher and turns to the station tab, as on each start of the app. */
	private void launch() {
		activity = Robolectric.setupActivity(MainPageActivity.class);
		activity.findViewById(R.id.btnTab2).performClick();
		page = TestUtil.page(activity, StationPage.class);
	}

	private ListView list(int id) {
		return (ListView) page.findViewById(id);
	}

	/** The names the user sees in a list (suggestion rows or history rows). */
	private List<String> rows(int id) {
		ListView lv = list(id);
		ListAdapter adapter = lv.getAdapter();
		List<String> names = new ArrayList<>();
		// The adapter can be null for a list that was never filled.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, lv);
			// History rows show their name in tvSTitle; suggestion rows show it in text1.
			TextView text = (TextView) row.findViewById(id == R.id.lvHistory ? R.id.tvSTitle : R.id.text1);
			names.add(text.getText().toString());
		}
		return names;
	}

	private void type(String text) throws Exception {
		((EditText) page.findViewById(R.id.etSearch)).setText(text);
		// Waits until the asynchronous suggestions have made the list visible.
		assertTrue(TestUtil.waitFor(() -> list(R.id.lvStationList).getVisibility() == View.VISIBLE));
	}

	/** Types the keyword, picks the row so named and presses search; returns what was started. */
	private Intent pickAndSearch(String keyword, String name) throws Exception {
		type(keyword);
		ListView lv = list(R.id.lvStationList);
		int row = rows(R.id.lvStationList).indexOf(name);
		lv.performItemClick(null, row, row);
		page.findViewById(R.id.btn_search).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	private void tapHistory(String name) {
		int row = rows(R.id.lvHistory).indexOf(name);
		list(R.id.lvHistory).performItemClick(null, row, row);
	}

	@Test
	public void suggestionsPickSearchThenHistoryReopenAndClear() throws Exception {
		type("王城");
		assertEquals("[王城公园, 王城广场, 周王城广场]", rows(R.id.lvStationList).toString());

		Intent intent = pickAndSearch("王城", "王城广场");
		// The pick fills the box with the station's name.
		assertEquals("王城广场", ((EditText) page.findViewById(R.id.etSearch)).getText().toString());
		TestUtil.assertOpensStation(intent, "王城广场", "5路", "BUS_STATION", "34.67", "112.428");

		launch();
		// The station searched for is kept, followed by the clear row; the empty-history hint is
		// hidden.
		assertEquals("[王城广场, 清除常用站点]", rows(R.id.lvHistory).toString());
		assertEquals(View.GONE, page.findViewById(R.id.tvHistoryHintStation).getVisibility());
		tapHistory("王城广场");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BusLineListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("王城广场", intent.getStringExtra("stationName"));
		assertEquals("BUS_STATION", intent.getStringExtra("type"));

		// The clear row empties the list at once and shows the hint.
		tapHistory("清除常用站点");
		assertEquals(View.VISIBLE, page.findViewById(R.id.tvHistoryHintStation).getVisibility());
		assertEquals(0, list(R.id.lvHistory).getAdapter().getCount());
		// After a new launch the history is still empty, so the clearing was stored.
		launch();
		assertEquals(View.VISIBLE, page.findViewById(R.id.tvHistoryHintStation).getVisibility());
		assertTrue(rows(R.id.lvHistory).isEmpty());
	}

	@Test
	public void aNewViewShowsSuggestionsAndAFailedSearchRetriesTheLastKeywordOnce() throws Exception {
		type("王城");
		Fragment station = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// Keeps the StationPage among the fragments; the last match wins if there were more.
			station = f instanceof StationPage ? f : station;
		}
		// Detaching destroys the fragment's view and attaching builds a new one; commitNow applies
		// both before the next line.
		activity.getSupportFragmentManager().beginTransaction().detach(station).commitNow(); // its view goes
		activity.getSupportFragmentManager().beginTransaction().attach(station).commitNow();
		// Later lookups must use the rebuilt view.
		page = station.getView();
		type("王城广场");
		// The longer keyword narrows the list to the two names that contain it.
		assertEquals("[王城广场, 周王城广场]", rows(R.id.lvStationList).toString());

		TestUtil.useCity("{\"city\":\"北京\",\"stations\":[],\"lines\":[],\"places\":[]}"); // no answers now
		((EditText) page.findViewById(R.id.etSearch)).setText("王城");
		for (int i = 0; i < 20; i++) {
			// Steps the main looper one task at a time, enough for the empty answer and the single
			// retry of the last keyword to be handled.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(activity.getString(R.string.app_station_loading_none),
				((TextView) page.findViewById(R.id.app_loading_tip)).getText().toString());
	}

	@Test
	public void historyKeptOncePerNameWithItsTypeAndSearchNeedsAPick() throws Exception {
		type("王城");
		// A search with text typed but nothing picked only shows a toast.
		page.findViewById(R.id.btn_search).performClick();
		assertEquals("请选择一条关键字用于查询", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		pickAndSearch("王城", "王城广场");
		// The same stop reached by another keyword is kept once.
		pickAndSearch("广场", "王城广场");
		// a place with no line in its address: kept as a point, opened with its coordinates
		Intent intent = pickAndSearch("王府井", "王府井百货");
		assertEquals("POINT", intent.getStringExtra("type"));

		launch();
		// The place joins the history after the stop, and the stop appears only once.
		assertEquals("[王城广场, 王府井百货, 清除常用站点]", rows(R.id.lvHistory).toString());
		tapHistory("王府井百货");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("POINT", intent.getStringExtra("type"));
		assertEquals("洛阳市西工区中州中路", intent.getStringExtra("stationAddress"));
		assertEquals("34.6712", intent.getStringExtra("latitude"));
		assertEquals("112.4372", intent.getStringExtra("longitude"));
		// a stop reopened from history carries its coordinates, and 起点 makes it the transfer start
		tapHistory("王城广场");
		intent = shadowOf(activity).getNextStartedActivity();
		TestUtil.assertOpensStation(intent, "王城广场", "5路", "BUS_STATION", "34.67", "112.428");
		// Opens the station screen from the reopened history intent.
		final BusLineListActivity station = Robolectric.buildActivity(BusLineListActivity.class, intent).setup().get();
		assertTrue(TestUtil.waitFor(() -> station.findViewById(R.id.lvBusLineList).getVisibility() == View.VISIBLE));
		// 起点 closes the station screen after handing the station over.
		station.findViewById(R.id.btnStart).performClick();
		assertTrue(station.isFinishing());
		activity = Robolectric.setupActivity(MainPageActivity.class);
		// The new main page opens on page 0, the transfer tab, with the station as the start.
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		EditText start = (EditText) TestUtil.page(activity, Transfer.class).findViewById(R.id.etStart);
		assertEquals("王城广场", start.getText().toString());
	}
}
