/*
 * Checks DetailPlanActivity, which shows one transit plan step by step, using a made-up city
 * loaded through TestUtil.useCity. `plan` builds the detail intent the real way: it runs
 * RoutePlanActivity for two points and captures the intent started by tapping the first plan. The
 * tests then read the step rows through `shown`, open a bus step's stop list through `stops`,
 * follow a walk step into PlanMapActivity, and drive the arrival reminder with simulated GPS
 * fixes. They check the reminder through the alert dialog, toast, vibration and MediaPlayer
 * shadows.
 */
package com.talrivex.lybus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.talrivex.lybus.R;
import com.talrivex.lybus.TestUtil;
import com.talrivex.lybus.adapter.LineDetailAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A plan's steps, the stops a ride passes, the arrival reminder and the walk map. */
@RunWith(RobolectricTestRunner.class)
public class DetailPlanActivityTest {
	// 1路 runs 东站-花园-学校-医院-西站 (1.5 km apart) and back; 7路 goes on from 西站 to 北湖.
	private static final String CITY = "{city:'洛阳',stations:[{name:'东站',lat:34.0,lng:112.004},"
			+ "{name:'花园',lat:34.0,lng:112.02},{name:'学校',lat:34.0,lng:112.036},{name:'医院',lat:34.0,lng:112.052},"
			+ "{name:'西站',lat:34.0,lng:112.068},{name:'北湖',lat:34.02,lng:112.068}],lines:["
			+ "{uid:'b1',name:'1路',stations:['东站','花园','学校','医院','西站']},"
			+ "{uid:'b1r',name:'1路',stations:['西站','医院','学校','花园','东站']},{uid:'b7',name:'7路',stations:['西站','北湖']}]}";
	/**
	 * The city is loaded after the server database, so route planning and line lookups all use the
	 * six stations and three lines in CITY.
	 */
	@Before
	public void setUp() throws Exception {
		TestUtil.useServerDb();
		TestUtil.useCity(CITY);
	}

	@After
	public void tearDown() {
		TestUtil.restoreData();
	}

	@Test
	public void stepsAndStopsBetweenEitherWay() throws Exception {
		// The start (34.0, 112.0) is 0.004° of longitude west of 东站, about 368 m at this latitude.
		// The end is 0.003° of latitude north of 西站, about 333 m. These give the two walking rows.
		DetailPlanActivity d = Robolectric.buildActivity(DetailPlanActivity.class,
				plan("家", "学院", 34.0, 112.0, 34.003, 112.068)).setup().get();
		ListView steps = (ListView) d.findViewById(R.id.detail_plan);
		// The rows are the start, a walk, the ride (which passes four stops from 东站 to 西站), the
		// last walk, and the destination.
		assertEquals(Arrays.asList("家", "步行368米", "1路 东站 经过4站 西站", "步行333米", "学院"), shown(steps));
		// Only the stops between boarding and leaving are listed; 东站 and 西站 themselves are left
		// out.
		assertEquals(Arrays.asList("花园", "学校", "医院"), stops(steps.getChildAt(2)));

		// Swapping the two points must pick the reverse 1路 line (b1r), so both the row text and
		// the stop order flip.
		d = Robolectric.buildActivity(DetailPlanActivity.class, plan("学院", "家", 34.003, 112.068, 34.0, 112.0)).setup().get();
		steps = (ListView) d.findViewById(R.id.detail_plan);
		assertEquals("1路 西站 经过4站 东站", shown(steps).get(2));
		assertEquals(Arrays.asList("医院", "学校", "花园"), stops(steps.getChildAt(2)));
	}

	@Test
	public void reusedRowsShowTheirOwnStep() throws Exception {
		DetailPlanActivity d = Robolectric.buildActivity(DetailPlanActivity.class,
				plan("家", "北湖公园", 34.0, 112.0, 34.023, 112.068)).setup().get();
		ListView steps = (ListView) d.findViewById(R.id.detail_plan);
		// The ride stops at 西站 and changes to 7路 for one stop to 北湖. Only four rows are attached,
		// so the final walk and the destination are not among the children.
		assertEquals(Arrays.asList("家", "步行368米", "1路 东站 经过4站 西站", "7路 西站 经过1站 北湖"), shown(steps));
		// The list has a header row, "家", so adapter positions are one lower than child indexes:
		// position 0 is the first walk, 1 is 1路, 2 is 7路 and 3 is the last walk.
		LineDetailAdapter adapter = (LineDetailAdapter) ((HeaderViewListAdapter) steps.getAdapter()).getWrappedAdapter();
		// the list reuses a row only for a step of the same kind
		assertTrue(adapter.getItemViewType(0) != adapter.getItemViewType(1));
		// the last walk in the first walk's row opens the map of the last walk
		adapter.getView(3, steps.getChildAt(1), steps).performClick();
		// Tapping the rebound row must start the map for the last walk. That walk starts at 北湖
		// (34.02), not at the first walk's coordinates, which shows the click uses the rebound
		// step.
		assertEquals(34.02, shadowOf(d).getNextStartedActivity().getDoubleExtra("stLat", 0), 1e-9);
		// 1路 in 7路's row, once that row has its stops, lists the stops of 1路
		ListView stopsOf7 = (ListView) steps.getChildAt(3).findViewById(R.id.mstation_detail);
		// The 7路 row loads its stop list after binding, so the test waits until the list has an
		// adapter before reusing the row.
		assertTrue(TestUtil.waitFor(() -> stopsOf7.getAdapter() != null));
		// Binding 1路 into that row and tapping it must replace 7路's single stop with 1路's three.
		assertEquals(Arrays.asList("花园", "学校", "医院"), stops(adapter.getView(1, steps.getChildAt(3), steps)));
	}

	@Test
	public void walkStepMap() throws Exception {
		DetailPlanActivity d = Robolectric.buildActivity(DetailPlanActivity.class,
				plan("家", "学院", 34.0, 112.0, 34.003, 112.068)).setup().get();
		((ListView) d.findViewById(R.id.detail_plan)).getChildAt(3).performClick();
		Intent walk = shadowOf(d).getNextStartedActivity();
		// The captured intent is handed straight to PlanMapActivity, as Android would do when the
		// step is tapped.
		PlanMapActivity map = Robolectric.buildActivity(PlanMapActivity.class, walk).setup().get();
		BaiduMap baiduMap = ((MapView) map.findViewById(R.id.bmapView)).getMap();
		// The map shows one marker at each end of the walk: 西站 first, then the destination 学院 at
		// (34.003, 112.068).
		assertEquals(2, baiduMap.getMarkers().size());
		assertPoint(34.0, 112.068, baiduMap.getMarkers().get(0).getPosition());
		assertPoint(34.003, 112.068, baiduMap.getMarkers().get(1).getPosition());
		// The camera is centred on the walk's start point, not on its end point.
		assertPoint(34.0, 112.068, baiduMap.getMapStatus().target);
	}

	@Test
	public void arrivalReminderAtTransferAndEnd() throws Exception {
		final List<MediaPlayer> sounds = new ArrayList<>();
		// MediaInfo(1000, 0) gives every sound source a 1000 ms duration and no preparation delay,
		// so prepare and play succeed under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Every MediaPlayer the app creates is collected, so the test can later check that the
		// first one is playing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
		// Not shown on screen, so no row binding runs: the reminder works from the plan's steps alone.
		DetailPlanActivity d = Robolectric.buildActivity(DetailPlanActivity.class,
				plan("家", "北湖公园", 34.0, 112.0, 34.023, 112.068)).create().start().resume().get();
		LocationManager lm = (LocationManager) d.getSystemService(Context.LOCATION_SERVICE);
		TextView alarm = (TextView) d.findViewById(R.id.tvAlerm);
		// With GPS off, tapping the reminder only asks to turn GPS on; the label keeps its "set
		// reminder" text.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		d.findViewById(R.id.layAlarm).performClick();
		assertEquals("需要打开GPS才能使用到站提醒，现在打开GPS？", message());
		assertEquals("到站提醒", alarm.getText().toString());

		// With GPS on, the reminder starts: the label changes to the cancel text and a toast says
		// reminders will fire at the transfer station.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		d.findViewById(R.id.layAlarm).performClick();
		assertEquals("取消到站提醒", alarm.getText().toString());
		assertEquals("设置成功！我们将在换乘站为您进行到站提醒", ShadowToast.getTextOfLatestToast());

		// A fix at 西站, where the plan changes to 7路, must raise the transfer dialog, vibrate with
		// the 100/400 ms pattern and start the first sound.
		fix(lm, 34.0, 112.068);
		assertTrue(TestUtil.waitFor(() -> "您即将到达西站，请换乘7路".equals(message())));
		Vibrator vibrator = (Vibrator) d.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 100, 400, 100, 400 }, shadowOf(vibrator).getPattern());
		assertTrue(sounds.get(0).isPlaying());

		// A fix at 北湖 is the last ride's end. The message names the last walk, and the reminder
		// turns itself off, so the label returns to its first text.
		fix(lm, 34.02, 112.068);
		assertTrue(TestUtil.waitFor(() -> "您即将到达北湖，下一步：步行333米到达北湖公园，到站提醒结束".equals(message())));
		assertEquals("到站提醒", alarm.getText().toString());
	}

	/** Asks for the plans between the two points and taps the first: the detail screen's intent. */
	private static Intent plan(String st, String end, double stLat, double stLng, double endLat, double endLng)
			throws Exception {
		// Points and names travel as the extras that RoutePlanActivity reads; latitude and
		// longitude go as doubles.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoutePlanActivity.class)
				.putExtra("st", st).putExtra("end", end).putExtra("startLatitude", stLat)
				.putExtra("startLongitude", stLng).putExtra("endLatitude", endLat).putExtra("endLongitude", endLng);
		RoutePlanActivity plans = Robolectric.buildActivity(RoutePlanActivity.class, intent).setup().get();
		final ListView list = (ListView) plans.findViewById(R.id.hc_list_view);
		// Plans arrive asynchronously, and the list becomes visible only once they are in.
		assertTrue(TestUtil.waitFor(() -> list.getVisibility() == View.VISIBLE));
		// A null view works here because only the position matters; position 0 is the first plan.
		list.performItemClick(null, 0, 0);
		return shadowOf(plans).getNextStartedActivity();
	}

	/** The visible texts of each row, joined by spaces. */
	private static List<String> shown(ListView list) throws Exception {
		// The condition is already true, so this returns after whatever waitFor does before its
		// first check, letting pending list work settle before the rows are read.
		TestUtil.waitFor(() -> true);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each text is added with a leading space, so trim removes only the first one.
			rows.add(texts(list.getChildAt(i), new StringBuilder()).toString().trim());
		}
		return rows;
	}

	private static StringBuilder texts(View v, StringBuilder sb) {
		// Hidden views and nested ListViews are skipped, so a bus row reads "1路 东站 经过4站 西站"
		// without its expanded stop list.
		if (v.getVisibility() != View.VISIBLE || v instanceof ListView) {
			return sb;
		}
		// Empty TextViews are skipped so they add no extra spaces between words.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(' ').append(((TextView) v).getText());
		}
		// The instanceof check sits in the loop condition, so a plain View ends the loop without
		// any cast.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), sb);
		}
		return sb;
	}

	/** Taps a bus step and reads the stops it then lists. */
	private static List<String> stops(View busRow) throws Exception {
		// A tap on a bus row expands its stop list, which is filled asynchronously.
		busRow.performClick();
		final ListView lv = (ListView) busRow.findViewById(R.id.mstation_detail);
		assertTrue(TestUtil.waitFor(() -> lv.getVisibility() == View.VISIBLE && lv.getAdapter() != null));
		List<String> stops = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// The stop list's adapter holds station names as Strings.
			stops.add((String) lv.getAdapter().getItem(i));
		}
		return stops;
	}

	private static String message() {
		// Returns null while no dialog has been shown yet. The waitFor checks call equals on a
		// constant, so null simply counts as "not yet".
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void fix(LocationManager lm, double lat, double lng) {
		// The reminder asks for a fix every 8 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		// The fix carries the current wall-clock and elapsed-realtime stamps, so it is as new as
		// the clock the location shadow runs on.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
	}

	/**
	 * Coordinates are compared with a 1e-9 tolerance, so they must match almost exactly rather
	 * than merely land nearby.
	 */
	private static void assertPoint(double lat, double lng, com.baidu.mapapi.model.LatLng p) {
		assertEquals(lat, p.latitude, 1e-9);
		assertEquals(lng, p.longitude, 1e-9);
	}
}
