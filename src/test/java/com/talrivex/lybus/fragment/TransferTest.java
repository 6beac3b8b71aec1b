/*
 * Tests the transfer tab of MainPageActivity through a kept ActivityController, so it can be
 * paused and resumed. The tab's start and end fields feed a shared suggestion list (lvResult).
 * Picking a suggestion fills a field, and search starts RoutePlanActivity with names and latitudes
 * that assertRoute checks. The tests cover the simulated position turning the start into 我的位置, the
 * switch button, and history reopening and clearing. They also check the toast for each kind of
 * missing input, chooser popups for names that were typed but not picked, and that suggestions
 * still work after a chooser times out.
 */
package com.talrivex.lybus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrivex.lybus.R;
import com.talrivex.lybus.TestUtil;
import com.talrivex.lybus.activity.MainPageActivity;
import com.talrivex.lybus.activity.RoutePlanActivity;
import com.talrivex.lybus.config.LocSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The transfer tab, on the shipped city sample. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	private ActivityController<MainPageActivity> controller;
	private View tab;
	private EditText start, end;

	@Before
	public void setUp() {
		TestUtil.useServerDb();
		// Hand-overs other tests may leave behind (the station screen fills this tab through LocSession).
		LocSession.transferStart = null;
		LocSession.transferEnd = null;
		// -1 lets the launcher keep its own starting page rather than one set by an earlier test.
		LocSession.MainPageIndex = -1;
		// The controller is kept because one test pauses and resumes the same activity.
		controller = Robolectric.buildActivity(MainPageActivity.class).setup();
		tab = TestUtil.page(controller.get(), Transfer.class);
		start = (EditText) tab.findViewById(R.id.etStart);
		end = (EditText) tab.findViewById(R.id.etEnd);
	}

	@Test
	public void myLocationSuggestionsSwitchAndHistory() throws Exception {
		// The start shows the locating text until a position arrives.
		assertEquals("正在定位...", start.getText().toString());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(34.684);
		fix.setLongitude(112.436);
		// Stamps the location with the current elapsed time so it reads as recent.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
		// Delivers the location to the tab's listener, which turns the start into 我的位置.
		shadowOf(lm).simulateLocation(fix);
		assertTrue(TestUtil.waitFor(() -> "我的位置".equals(start.getText().toString())));

		end.setText("广场");
		final ListView results = (ListView) tab.findViewById(R.id.lvResult);
		assertTrue(TestUtil.waitFor(() -> results.getVisibility() == View.VISIBLE));
		assertEquals(Arrays.asList("王城广场", "牡丹广场", "周王城广场"), names(results, R.id.text1));
		// Picking row 1 fills the end with 牡丹广场 and hides the list.
		results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);
		assertEquals("牡丹广场", end.getText().toString());
		assertEquals(View.GONE, results.getVisibility());

		tab.findViewById(R.id.btn_search).performClick();
		assertRoute("我的位置", 34.684, "牡丹广场", 34.656, next());
		tab.findViewById(R.id.btn_search).performClick();
		// A repeated search for the same pair; its intent is consumed so that the history check
		// below can show the pair is kept once.
		next();
		// The switch swaps the two fields' texts.
		tab.findViewById(R.id.ibtnSwitch).performClick();
		assertEquals("牡丹广场", start.getText().toString());
		assertEquals("我的位置", end.getText().toString());
		tab.findViewById(R.id.btn_search).performClick();
		assertRoute("牡丹广场", 34.656, "我的位置", 34.684, next());

		// Back on the tab: each pair once in the history, which reopens a plan and can be cleared.
		controller.pause().resume();
		ListView history = (ListView) tab.findViewById(R.id.lvHistory);
		// The two distinct pairs in search order, then the clear row.
		assertEquals(Arrays.asList("我的位置-->牡丹广场", "牡丹广场-->我的位置", "清除常用方案"), names(history, R.id.tvSTitle));
		// Row 1 reopens the reversed pair with the same coordinates.
		history.performItemClick(null, 1, 1);
		assertRoute("牡丹广场", 34.656, "我的位置", 34.684, next());
		// Row 2 is the clear row; the list empties and the hint returns.
		history.performItemClick(null, 2, 2);
		assertEquals(0, history.getAdapter().getCount());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tvHistoryHintPlan).getVisibility());
	}

	@Test
	public void missingInputAlerts() {
		View search = tab.findViewById(R.id.btn_search);
		search.performClick();
		// The end is checked first: an empty end gives this toast even though the start is still
		// locating.
		assertEquals("请输入终点", ShadowToast.getTextOfLatestToast());
		end.setText("我的位置");
		search.performClick();
		// An end of 我的位置 while the start is still locating gives the waiting toast.
		assertEquals("正在确定您的位置..", ShadowToast.getTextOfLatestToast());
		start.setText("");
		search.performClick();
		// An emptied start is reported next.
		assertEquals("请输入起点", ShadowToast.getTextOfLatestToast());
		start.setText("我的位置");
		search.performClick();
		// Both fields set to 我的位置 are refused, and no plan is started.
		assertEquals("请输入起点或终点", ShadowToast.getTextOfLatestToast());
		assertEquals(null, next());
	}

	@Test
	public void chooserForUnresolvedNames() throws Exception {
		final ListView results = (ListView) tab.findViewById(R.id.lvResult);
		start.setText("王城");
		assertTrue(TestUtil.waitFor(() -> results.getVisibility() == View.VISIBLE));
		end.setText("丽景");
		// Waits for 丽景门 at the top, so the list now holds the end's suggestions, not the start's.
		assertTrue(TestUtil.waitFor(() -> "丽景门".equals(names(results, R.id.text1).get(0))));
		// Neither name was picked, so search asks for the start first and then for the end.
		tab.findViewById(R.id.btn_search).performClick();

		ListView choices = popup("请选择你的起点");
		assertEquals(Arrays.asList("王城公园", "王城广场", "周王城广场"), names(choices, android.R.id.text1));
		// Clicking the row view picks it; row 1 is 王城广场.
		choices.getAdapter().getView(1, null, choices).performClick();
		choices = popup("请选择你的终点");
		assertEquals(Arrays.asList("丽景门", "丽景门景区"), names(choices, android.R.id.text1));
		choices.getAdapter().getView(0, null, choices).performClick();
		Intent route = next();
		assertRoute("王城广场", 34.67, "丽景门", 34.67, route);
		// The longitude is also checked, within 1e-9, because both ends share latitude 34.67.
		assertEquals(112.46, route.getDoubleExtra("endLongitude", 0), 1e-9);
	}

	@Test
	public void suggestionsAfterAChooserTimedOut() throws Exception {
		start.setText("荒野"); // no place so named: the start chooser gets no answer to list
		end.setText("丽景门");
		final ListView results = (ListView) tab.findViewById(R.id.lvResult);
		assertTrue(TestUtil.waitFor(() -> results.getVisibility() == View.VISIBLE));
		// The focus goes back to the start, whose name finds nothing.
		start.requestFocus();
		tab.findViewById(R.id.btn_search).performClick(); // its search and the one retry find nothing
		// Polls for up to 20 s of real time, sleeping and then running the main looper's queued
		// work, until the timeout toast shows.
		long until = System.currentTimeMillis() + 20000;
		while (!"查询超时请重试".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < until) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("查询超时请重试", ShadowToast.getTextOfLatestToast());
		// After the timeout, typing still brings suggestions.
		end.setText("广场");
		assertTrue(TestUtil.waitFor(() -> results.getVisibility() == View.VISIBLE
				&& names(results, R.id.text1).contains("牡丹广场")));
	}

	private Intent next() {
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	/** Waits for the chooser popup with this title and returns its list. */
	private ListView popup(final String title) throws Exception {
		assertTrue(TestUtil.waitFor(() -> {
			// Only a popup that is showing and has the expected title counts, since the start
			// chooser and the end chooser open one after the other.
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return p != null && p.isShowing()
					&& title.equals(((TextView) p.getContentView().findViewById(R.id.tvMenuTitle)).getText().toString());
		}));
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.mode_pop_list);
	}

	private static List<String> names(ListView list, int id) {
		List<String> names = new ArrayList<>();
		// Reads rows through the adapter; a null adapter gives an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return names;
	}

	private static void assertRoute(String st, double stLat, String endName, double endLat, Intent intent) {
		assertEquals(RoutePlanActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(st, intent.getStringExtra("st"));
		assertEquals(endName, intent.getStringExtra("end"));
		// Latitudes are compared within 1e-9 because they are doubles.
		assertEquals(stLat, intent.getDoubleExtra("startLatitude", 0), 1e-9);
		assertEquals(endLat, intent.getDoubleExtra("endLatitude", 0), 1e-9);
	}
}
