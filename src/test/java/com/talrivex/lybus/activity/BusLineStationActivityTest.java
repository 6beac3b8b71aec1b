/*
 * Drives BusLineStationActivity under Robolectric against the server database and checks the
 * station strip it draws. Every test opens the screen with an intent carrying a line name and,
 * usually, a direction address. `open` then waits for the horizontal station list to fill, because
 * loading finishes after setup. `stations` flattens the attached rows into one string, so a single
 * assertEquals checks order, names and bus icons together. The tests cover switching between the
 * two direction tabs, marking each bus at its latest stop, reading the phone's local copy when the
 * server cannot be reached, and a name that is not a line.
 */
package com.talrivex.lybus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivex.lybus.R;
import com.talrivex.lybus.TestUtil;
import com.talrivex.lybus.appwidget.HorizontalListView;
import com.talrivex.lybus.config.AppConfig;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The line screen's stations, the buses on them from the server and the two directions. */
@RunWith(RobolectricTestRunner.class)
public class BusLineStationActivityTest {

	/**
	 * Runs before every test so the activity reads its line, station and bus data from the server
	 * database that TestUtil sets up.
	 */
	@Before
	public void setUp() {
		TestUtil.useServerDb();
	}

	@After
	public void tearDown() {
		TestUtil.restoreData();
	}

	private static BusLineStationActivity open(String name, String address) throws Exception {
		// The activity reads the line from "buslineName" and the direction from "address"; the
		// address text is the same "from-to" pair that later shows up on the two tabs.
		Intent intent = new Intent().putExtra("buslineName", name).putExtra("address", address);
		// setup() runs create, start and resume in order, but the stations load after that, so the
		// view cannot be read yet.
		final BusLineStationActivity a = Robolectric.buildActivity(BusLineStationActivity.class, intent).setup().get();
		final HorizontalListView list = (HorizontalListView) a.findViewById(R.id.lvBusLineList);
		// The list must be both visible and non-empty. Wrapping the wait in assertTrue makes a
		// timeout fail here, instead of surfacing later as a confusing string mismatch.
		assertTrue(TestUtil.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0));
		return a;
	}

	/** Each station shown: its number, its name and "*" where the bus icon is drawn. */
	private static String stations(BusLineStationActivity a) {
		// Only the rows attached as children are read, so the result holds only stations the list
		// has laid out.
		HorizontalListView list = (HorizontalListView) a.findViewById(R.id.lvBusLineList);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A null drawable means no bus icon is shown for that station.
			Drawable bus = ((ImageView) row.findViewById(R.id.ivBusCenter)).getDrawable();
			// Each row yields count, then name, then a mark, with one space between rows. A
			// bus_ico drawable adds "*", and any other drawable adds "(gray)" so that an
			// unexpected icon shows up in the diff. For example, count "2", name "西工小街" and
			// bus_ico give "2西工小街*".
			sb.append(i > 0 ? " " : "").append(((TextView) row.findViewById(R.id.tvCount)).getText())
					.append(((TextView) row.findViewById(R.id.tvStation)).getText())
					.append(bus == null ? "" : shadowOf(bus).getCreatedFromResId() == R.drawable.bus_ico ? "*" : "(gray)");
		}
		return sb.toString();
	}

	@Test
	public void showsStationsWithBusesAndSwitchesDirection() throws Exception {
		final BusLineStationActivity a = open("1路", "火车站-牡丹广场");
		TextView tab1 = (TextView) a.findViewById(R.id.tvTab1);
		TextView tab2 = (TextView) a.findViewById(R.id.tvTab2);
		// The tab texts come from splitting the address at its dash: 火车站 is the first tab and 牡丹广场
		// the second.
		assertEquals("1路", ((TextView) a.findViewById(R.id.tvBusName)).getText().toString());
		assertEquals("火车站", tab1.getText().toString());
		assertEquals("牡丹广场", tab2.getText().toString());
		// stubs/lygj2013.sql has the two 1路 buses at 西工小街 and 上海市场
		assertEquals("1火车站 2西工小街* 3中州路口 4上海市场* 5牡丹广场", stations(a));

		// The second tab reloads the stations asynchronously. The wait keys on the first station
		// flipping to the other terminus, because the old rows stay on screen until the reload
		// lands.
		tab2.performClick();
		assertTrue(TestUtil.waitFor(() -> stations(a).startsWith("1牡丹广场")));
		// The reverse direction lists the same five stops in reverse. The two buses stay at their
		// stations, so the marks move to positions 2 and 4 counted from the other end.
		assertEquals("1牡丹广场 2上海市场* 3中州路口 4西工小街* 5火车站", stations(a));
		// The selected tab is drawn in the blue resource colour and the other tab in plain gray.
		assertEquals(a.getResources().getColor(R.color.blue), tab2.getCurrentTextColor());
		assertEquals(Color.GRAY, tab1.getCurrentTextColor());

		// Switching back must restore the first order and the first tab's colour, which shows the
		// tabs work in both directions and not just once.
		tab1.performClick();
		assertTrue(TestUtil.waitFor(() -> stations(a).startsWith("1火车站")));
		assertEquals("1火车站 2西工小街* 3中州路口 4上海市场* 5牡丹广场", stations(a));
		assertEquals(a.getResources().getColor(R.color.blue), tab1.getCurrentTextColor());
		assertEquals(Color.GRAY, tab2.getCurrentTextColor());
	}

	/**
	 * A bus is marked only at the stop of its latest position on this line: bus 1 left 火车站 for
	 * 中州路口, and a 26路 bus standing at 上海市场 marks nothing on 1路.
	 */
	@Test
	public void marksEachBusAtItsLatestStationOfThisLine() throws Exception {
		// H2 expression for a time the given number of minutes from now, rendered as yyyy/MM/dd
		// HH:mm:ss text. Times relative to now keep the rows recent whenever the test runs.
		String t = "FORMATDATETIME(DATEADD(MINUTE, %d, LOCALTIMESTAMP), 'yyyy/MM/dd HH:mm:ss')";
		// CREATE ... IF NOT EXISTS and MERGE keyed on the primary key let the script run twice
		// without duplicate rows. Bus 1 is at 1-01 at -9 min and at 1-03 at -3 min, so its latest
		// stop is 中州路口. Bus 2 is at 1-05 at -2 min. Bus 3 is at 26-03 at -1 min, but that row is
		// for 26路.
		TestUtil.useServerScript("t2host", "CREATE TABLE IF NOT EXISTS gj_xianlu(id INT PRIMARY KEY, xlh VARCHAR(5), zm VARCHAR(99),"
				+ " bz VARCHAR(9), time VARCHAR(30), sm VARCHAR(9), zmf VARCHAR(99), bzf VARCHAR(9));\n"
				+ "CREATE TABLE IF NOT EXISTS station(bs VARCHAR(5) PRIMARY KEY, name VARCHAR(16));\n"
				+ "CREATE TABLE IF NOT EXISTS sender(kh VARCHAR(6) PRIMARY KEY, cph VARCHAR(10));\n"
				+ "CREATE TABLE IF NOT EXISTS host(id INT PRIMARY KEY, time VARCHAR(30), bs VARCHAR(5), kh VARCHAR(6), xlh VARCHAR(5));\n"
				+ "MERGE INTO station KEY(bs) VALUES ('1-01', '火车站'), ('1-03', '中州路口'), ('1-05', '牡丹广场'), ('26-03', '上海市场');\n"
				+ "MERGE INTO sender KEY(kh) VALUES ('1', '豫C1'), ('2', '豫C2'), ('3', '豫C3');\n"
				+ "MERGE INTO host KEY(id) VALUES (1, " + String.format(t, -9) + ", '1-01', '1', '1路'),"
				+ " (2, " + String.format(t, -3) + ", '1-03', '1', '1路'), (3, " + String.format(t, -2) + ", '1-05', '2', '1路'),"
				+ " (4, " + String.format(t, -1) + ", '26-03', '3', '26路');\n");

		// Only the latest stop of each 1路 bus is marked. 火车站 is unmarked because bus 1 later
		// reached 中州路口, and 上海市场 is unmarked because the bus standing there belongs to 26路.
		assertEquals("1火车站 2西工小街 3中州路口* 4上海市场 5牡丹广场*", stations(open("1路", "火车站-牡丹广场")));
	}

	@Test
	public void marksABusWhosePlateCarriesSpaces() throws Exception {
		// IFEXISTS=TRUE makes H2 refuse to create the named in-memory database, so every server
		// read fails and the screen falls back to the local SQLite data.
		System.setProperty("lybus.db.url", "jdbc:h2:mem:gone;IFEXISTS=TRUE"); // the server is away: the phone's copy is read
		// The local host table is emptied first, so the single row inserted next is the only bus
		// position the screen can find.
		AppConfig.sqliteHelper.cleanTbale("host");
		// The plate " 豫C1 " has leading and trailing spaces and must still be matched to a bus,
		// giving a mark at 中州路口.
		AppConfig.sqliteHelper.executeData("insert into host(time,bs,kh,stationName,xlh,cph) values(?,?,?,?,?,?)",
				new Object[] {"2024/05/01 08:00:00", "1-03", "1", "中州路口", "1路", " 豫C1 "});
		assertEquals("1火车站 2西工小街 3中州路口* 4上海市场 5牡丹广场", stations(open("1路", "火车站-牡丹广场")));
	}

	@Test
	public void aNameThatIsNoLineShowsTheNoLineMessage() throws Exception {
		// opened without an address; the first place found for the name is a stop, not a line
		BusLineStationActivity a = Robolectric.buildActivity(BusLineStationActivity.class,
				new Intent().putExtra("buslineName", "火车站")).setup().get();
		// With no "address" extra the screen cannot load stations. Instead it must put the
		// app_line_loading_none text in its loading tip.
		TextView tip = (TextView) a.findViewById(R.id.app_loading_tip);
		assertTrue(TestUtil.waitFor(() -> a.getString(R.string.app_line_loading_none).equals(tip.getText().toString())));
	}
}
