/*
 * Drives BusLineListActivity through intents carrying a name, address, type and coordinates. For a
 * stop it checks the header, line count and line rows with their first and last stops, and the
 * BusLineStationActivity intent a row opens. For a place it checks the nearby-stop rows built from
 * a test city file. It also checks that the start and end buttons fill the transfer tab on the
 * launcher, and that a line the server lacks opens nothing. Every case waits for the list to
 * become visible before reading rows.
 */
package com.talrivex.lybus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivex.lybus.R;
import com.talrivex.lybus.TestUtil;
import com.talrivex.lybus.fragment.Transfer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** A stop's lines with their first and last stops, a place's nearby stops, start/end for the transfer tab. */
@RunWith(RobolectricTestRunner.class)
public class BusLineListActivityTest {

	@Before
	public void setUp() {
		// Called first in every test.
		TestUtil.useServerDb();
	}

	@After
	public void tearDown() {
		// Puts the shipped city file and server database back after tests that replaced them.
		TestUtil.restoreData();
	}

	private static BusLineListActivity open(String name, String address, String type, String lat, String lng)
			throws Exception {
		// The same five extras are used for stops and places; type decides which of the two views
		// the screen shows.
		Intent intent = new Intent().putExtra("stationName", name).putExtra("stationAddress", address)
				.putExtra("type", type).putExtra("latitude", lat).putExtra("longitude", lng);
		final BusLineListActivity activity = Robolectric.buildActivity(BusLineListActivity.class, intent).setup().get();
		// The list is shown only when loading finishes, so its visibility is the signal that rows
		// are ready.
		assertTrue(TestUtil.waitFor(() -> list(activity).getVisibility() == View.VISIBLE));
		return activity;
	}

	private static ListView list(BusLineListActivity activity) {
		return (ListView) activity.findViewById(R.id.lvBusLineList);
	}

	/** Each row as the user sees it: "name first-last" (or "name address"). */
	private static List<String> rows(BusLineListActivity activity) {
		ListView lv = list(activity);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView, so the text read is exactly what
			// getView writes for that position.
			View row = lv.getAdapter().getView(i, null, lv);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	private static String text(BusLineListActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void stopShowsItsLinesAndOpensOne() throws Exception {
		// The address of a stop lists its lines separated by ";".
		BusLineListActivity activity = open("中州路口", "1路;5路", "BUS_STATION", "34.67", "112.436");
		assertEquals("中州路口", text(activity, R.id.tvBusName));
		assertEquals("途经本站的线路共2条", text(activity, R.id.tvLineTip));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layButtons).getVisibility());
		assertEquals("[1路 火车站-牡丹广场, 5路 王城公园-丽景门]", rows(activity).toString());

		// Position 1 is the second row, the 5路 line.
		list(activity).performItemClick(null, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BusLineStationActivity.class.getName(), started.getComponent().getClassName());
		// The intent carries the line name without its trailing 路, with the first and last stops
		// passed separately.
		assertEquals("5", started.getStringExtra("buslineName"));
		assertEquals("王城公园-丽景门", started.getStringExtra("address"));
	}

	@Test
	public void placeShowsNearbyStopsAndOpensOne() throws Exception {
		// Three stops and two lines. 北郊 lies about 0.03 degrees of latitude north of the place,
		// far from the other two.
		TestUtil.useCity("{\"city\":\"洛阳\",\"stations\":[{\"name\":\"东关\",\"lat\":34.670,\"lng\":112.430},"
				+ "{\"name\":\"西关\",\"lat\":34.671,\"lng\":112.431},{\"name\":\"北郊\",\"lat\":34.700,\"lng\":112.430}],"
				+ "\"lines\":[{\"uid\":\"a\",\"name\":\"7路\",\"stations\":[\"东关\",\"西关\",\"北郊\"]},"
				+ "{\"uid\":\"b\",\"name\":\"9路\",\"stations\":[\"西关\",\"北郊\"]}]}");

		// The point lies within a few metres of 东关 and about 100 m from 西关.
		BusLineListActivity activity = open("商场", "洛阳市西工区中州中路", "POINT", "34.6701", "112.4301");
		assertEquals("商场 附近站点", text(activity, R.id.tvBusName));
		assertEquals(View.GONE, activity.findViewById(R.id.layTip).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layButtons).getVisibility());
		// Each nearby stop lists the lines that pass it: 7路 stops at 东关, and both 7路 and 9路 stop
		// at 西关; 北郊 is not expected.
		assertEquals("[东关 7路, 西关 7路;9路]", rows(activity).toString());

		list(activity).performItemClick(null, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The opened stop carries its own name, its lines joined by ";", type BUS_STATION and the
		// coordinates from the city file as strings.
		TestUtil.assertOpensStation(started, "西关", "7路;9路", "BUS_STATION", "34.671", "112.431");
	}

	@Test
	public void aPlaceWithALineInItsAddressListsItOnce() throws Exception {
		// A place whose address names a line gets that line's row first.
		BusLineListActivity activity = open("商场", "5路", "POINT", "34.67", "112.43");
		assertEquals("[5路 王城公园-丽景门]", rows(activity).toString());
		for (int i = 0; i < 2; i++) { // past the nearby search's 5 s timeout
			Thread.sleep(3000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After the waits the looper is run once more, so any late result has been delivered
		// before the rows are compared again.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// The row must still appear only once after the nearby search has ended.
		assertEquals("[5路 王城公园-丽景门]", rows(activity).toString());
	}

	@Test
	public void startAndEndButtonsFillTheTransferTab() throws Exception {
		// The launcher is opened on its second tab and then stopped, so it is in the background
		// while the station screens run.
		ActivityController<MainPageActivity> main = Robolectric.buildActivity(MainPageActivity.class).setup();
		main.get().findViewById(R.id.btnTab2).performClick();
		main.pause().stop();

		BusLineListActivity stop = open("中州路口", "1路;5路", "BUS_STATION", "34.67", "112.436");
		// Each button is expected to finish the station screen after passing the stop on.
		stop.findViewById(R.id.btnStart).performClick();
		assertTrue(stop.isFinishing());
		BusLineListActivity other = open("火车站", "1路;11路", "BUS_STATION", "34.684", "112.436");
		other.findViewById(R.id.btnEnd).performClick();
		assertTrue(other.isFinishing());

		// Bringing the launcher back is where the stored start and end are read into the transfer
		// fields.
		main.restart().resume().postResume();
		assertEquals(0, ((ViewPager) main.get().findViewById(R.id.pager)).getCurrentItem());
		View transfer = TestUtil.page(main.get(), Transfer.class);
		assertEquals("中州路口", ((EditText) transfer.findViewById(R.id.etStart)).getText().toString());
		assertEquals("火车站", ((EditText) transfer.findViewById(R.id.etEnd)).getText().toString());
	}

	@Test
	public void lineTipCountsEveryLineAndOnlyServerLinesGetFirstLastStops() throws Exception {
		// Three lines: two the server knows, and 99路, which it does not.
		BusLineListActivity activity = open("解放路口", "5路;11路电车;99路", "BUS_STATION", "34.67", "112.444");
		assertEquals("途经本站的线路共3条", text(activity, R.id.tvLineTip));
		assertEquals("[5路 王城公园-丽景门, 11路 火车站-青年宫, 99路 ]", rows(activity).toString());
		// a line the server does not know has no first-last stops and opens nothing
		list(activity).performItemClick(null, 2, 2);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Row 1 opens its line with the 路 dropped, so 11路电车 becomes "11".
		list(activity).performItemClick(null, 1, 1);
		assertEquals("11", shadowOf(activity).getNextStartedActivity().getStringExtra("buslineName"));
	}
}
