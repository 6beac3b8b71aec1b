/*
 * Drives RoutePlanActivity against a small city with six stations and four lines, read through
 * TestUtil.useCity. Each test opens the screen with start and end extras, then waits for the
 * plans, which arrive after the screen is set up. rows flattens each visible list row into "number
 * title summary" text, and titles cuts that down to the plan title. These helpers let the tests
 * check the plan order under each policy button, a start given by name only, and the no-plan case,
 * which hides the list and drops the matching history entry.
 */
package com.talrivex.lybus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivex.lybus.R;
import com.talrivex.lybus.TestUtil;
import com.talrivex.lybus.utils.SharedPreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The route plans of RoutePlanActivity, by policy; none found. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanActivityTest {
	// From 起点站 to 终点站 (4.6 km east): 4路 boards 500 m north of the start (fastest), 2路 and 3路
	// meet at 换乘站 (no walking), 1路 makes a 27 km detour (one ride, no walking, slowest).
	private static final String CITY = "{city:'洛阳',stations:[{name:'起点站',lat:34.0,lng:112.0},"
			+ "{name:'北口',lat:34.0045,lng:112.0},{name:'换乘站',lat:34.03,lng:112.025},{name:'北山',lat:34.1,lng:112.0},"
			+ "{name:'东山',lat:34.1,lng:112.05},{name:'终点站',lat:34.0,lng:112.05}],lines:["
			+ "{uid:'a1',name:'1路',stations:['起点站','北山','东山','终点站']},{uid:'a2',name:'2路',stations:['起点站','换乘站']},"
			+ "{uid:'a3',name:'3路',stations:['换乘站','终点站']},{uid:'a4',name:'4路',stations:['北口','终点站']}]}";
	@Before
	public void setUp() throws Exception {
		// The database is switched first so that the city loaded on the next line goes into the
		// store the activity reads.
		TestUtil.useServerDb();
		TestUtil.useCity(CITY);
	}

	@After
	public void tearDown() {
		// Undoes the data changes, including the history_plan preference written by the no-plan
		// test.
		TestUtil.restoreData();
	}

	@Test
	public void plansByPolicy() throws Exception {
		final RoutePlanActivity a = open(34.0, 112.0, 34.0, 112.05);
		// rows stays empty while the list is hidden, so this waits until all three plans are
		// shown.
		assertTrue(TestUtil.waitFor(() -> rows(a).size() == 3));
		assertEquals("起点站", text(a, R.id.title_st));
		// The default order is by time, the same order the fast button gives at the end. The first
		// row reads as row number 1, title 4路, then that plan's minutes, kilometres and stop
		// count.
		assertEquals(Arrays.asList("1 4路 全程约20分钟 共5公里 共1站", "2 2路 转 3路 全程约24分钟 共8公里 共2站",
				"3 1路 全程约1小时20分钟 共26公里 共3站"), rows(a));

		a.findViewById(R.id.hc_steps).performClick();
		// The steps policy puts the two single-ride plans ahead of the one with a transfer.
		assertTrue(TestUtil.waitFor(() -> titles(a).equals(Arrays.asList("4路", "1路", "2路 转 3路"))));
		a.findViewById(R.id.hc_walking).performClick();
		// The walking policy puts the two plans with no walk first and 4路 last, because 4路 boards
		// at 北口, 500 m from the start.
		assertTrue(TestUtil.waitFor(() -> titles(a).equals(Arrays.asList("2路 转 3路", "1路", "4路"))));
		a.findViewById(R.id.hc_fast).performClick();
		assertTrue(TestUtil.waitFor(() -> titles(a).equals(Arrays.asList("4路", "2路 转 3路", "1路"))));
	}

	@Test
	public void endsWithoutCoordinatesAreSearchedByName() throws Exception {
		// Only the names are given, so the activity must find both ends by name.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoutePlanActivity.class)
				.putExtra("st", "起点站").putExtra("end", "终点站"); // a history entry that kept no coordinates
		final RoutePlanActivity a = Robolectric.buildActivity(RoutePlanActivity.class, intent).setup().get();
		assertTrue(TestUtil.waitFor(() -> rows(a).size() == 3));
	}

	@Test
	public void noPlanShowsMessageAndDropsHistory() throws Exception {
		SharedPreferenceHelper prefs = new SharedPreferenceHelper(RuntimeEnvironment.getApplication());
		// The second entry names the same pair this test opens; only that entry should be removed.
		prefs.setValue("history_plan", "[{start:'起点站',end:'终点站'},{start:'起点站',end:'荒野'}]");
		// An end latitude of 35.0 lies far north of every station in CITY, whose latitudes run
		// from 34.0 to 34.1, so no plan can be found.
		final RoutePlanActivity a = open(34.0, 112.0, 35.0, 113.0);
		assertTrue(TestUtil.waitFor(() -> a.findViewById(R.id.app_loading_pbar).getVisibility() == View.GONE));
		assertEquals("没有找到换乘方案", text(a, R.id.app_loading_tip));
		assertEquals(View.GONE, a.findViewById(R.id.hc_list_view).getVisibility());
		// The entry for the pair that has a plan is kept. The list is written back as JSON with
		// quoted keys.
		assertEquals("[{\"start\":\"起点站\",\"end\":\"终点站\"}]", prefs.getValue("history_plan"));
	}

	private static RoutePlanActivity open(double stLat, double stLng, double endLat, double endLng) {
		// The end name follows the end latitude: 34.0 gives 终点站 and 35.0 gives 荒野. This keeps the
		// name in step with the history entry the no-plan test expects to drop.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoutePlanActivity.class)
				.putExtra("st", "起点站").putExtra("end", endLat > 34.5 ? "荒野" : "终点站")
				.putExtra("startLatitude", stLat).putExtra("startLongitude", stLng)
				.putExtra("endLatitude", endLat).putExtra("endLongitude", endLng);
		return Robolectric.buildActivity(RoutePlanActivity.class, intent).setup().get();
	}

	private static String text(RoutePlanActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Each plan row as shown: number, title, summary. */
	private static List<String> rows(RoutePlanActivity a) {
		ListView list = (ListView) a.findViewById(R.id.hc_list_view);
		List<String> rows = new ArrayList<>();
		// The visibility check makes a hidden list give an empty result, which the waits treat as
		// not ready yet. getView with a null convertView builds a fresh row each time.
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Only the title is trimmed, because its text may carry padding spaces.
			rows.add(((TextView) row.findViewById(R.id.plane_number)).getText() + " "
					+ ((TextView) row.findViewById(R.id.station_name)).getText().toString().trim() + " "
					+ ((TextView) row.findViewById(R.id.stations_info)).getText());
		}
		return rows;
	}

	private static List<String> titles(RoutePlanActivity a) {
		List<String> titles = new ArrayList<>();
		for (String row : rows(a)) {
			// Skipping two characters assumes a one-digit row number and a space. For example, "2
			// 2路 转 3路 全程约24分钟…" gives "2路 转 3路".
			titles.add(row.substring(2, row.indexOf(" 全程")));
		}
		return titles;
	}
}
