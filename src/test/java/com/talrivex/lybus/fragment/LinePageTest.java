/*
 * Tests the line tab (btnTab3) of MainPageActivity: typing gives four suggestions, a picked
 * suggestion fills the box, and search opens BusLineStationActivity with the line and its
 * direction. launch builds a fresh activity each time, so the history seen after it is what was
 * stored. rows reads only laid-out children, which is why the h1000dp qualifier gives a screen
 * tall enough for every row. The tests cover history reopening and clearing, suggestions after the
 * tab's view is rebuilt, and the rule that a search needs a pick that was not since edited.
 */
package com.talrivex.lybus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivex.lybus.R;
import com.talrivex.lybus.TestUtil;
import com.talrivex.lybus.activity.BusLineStationActivity;
import com.talrivex.lybus.activity.MainPageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The line tab of the launcher, with its suggestions, search and history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LinePageTest {
	/**
	 * Replaced on each launch; later lookups must go through the new instance.
	 */
	private MainPageActivity main;
	private View page;

	@Before
	public void setUp() {
		TestUtil.useServerDb();
	}

	/** Starts the app and taps the line tab. */
	private void launch() {
		main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		main.findViewById(R.id.btnTab3).performClick();
		page = TestUtil.page(main, LinePage.class);
	}

	private String rows(int listId) {
		ListView list = (ListView) page.findViewById(listId);
		StringBuilder sb = new StringBuilder();
		// Only rows laid out as children are read; on a short screen, rows past the bottom would
		// be missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// History rows have no text2, so the address part is skipped for them.
			TextView address = (TextView) row.findViewById(android.R.id.text2);
			sb.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(
					listId == R.id.lvHistory ? R.id.tvSTitle : android.R.id.text1)).getText())
					.append(address == null ? "" : " " + address.getText());
		}
		return sb.toString();
	}

	/** Types the text, waits for the suggestions and taps the one at the position (-1: none). */
	private void typeAndPick(String text, int position) throws Exception {
		((EditText) page.findViewById(R.id.etSearch)).setText(text);
		final ListView list = (ListView) page.findViewById(R.id.lvStationList);
		// Every keyword these tests type gives exactly four suggestions, so the wait ends once all
		// are laid out.
		assertTrue(TestUtil.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 4));
		if (position >= 0) {
			// The child view is passed so the page reacts as it would to a real tap.
			list.performItemClick(list.getChildAt(position), position, position);
		}
	}

	private Intent search() {
		page.findViewById(R.id.btn_search).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	private static void assertLineScreen(Intent intent, String name, String address) {
		assertEquals(BusLineStationActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(name, intent.getStringExtra("buslineName"));
		assertEquals(address, intent.getStringExtra("address"));
	}

	@Test
	public void suggestsSearchesAndKeepsHistory() throws Exception {
		launch();
		assertEquals(View.VISIBLE, page.findViewById(R.id.tvHistoryHintLine).getVisibility());
		// Index 2 is the third row, 11路 in its 火车站-青年宫 direction.
		typeAndPick("1", 2);
		assertEquals("1路 火车站-牡丹广场, 1路 牡丹广场-火车站, 11路 火车站-青年宫, 11路 青年宫-火车站", rows(R.id.lvStationList));
		// A pick puts only the line name in the box; the direction goes to the intent as address.
		assertEquals("11路", ((EditText) page.findViewById(R.id.etSearch)).getText().toString());
		assertLineScreen(search(), "11路", "火车站-青年宫");

		// Started again, the tab lists the line; a tap on it opens the line screen again.
		launch();
		final ListView history = (ListView) page.findViewById(R.id.lvHistory);
		// Two rows: the kept line and the clear row after it.
		assertTrue(TestUtil.waitFor(() -> history.getChildCount() == 2));
		assertEquals("11路, 清除常用线路", rows(R.id.lvHistory));
		assertEquals(View.GONE, page.findViewById(R.id.tvHistoryHintLine).getVisibility());
		history.performItemClick(history.getChildAt(0), 0, 0);
		assertLineScreen(shadowOf(main).getNextStartedActivity(), "11路", "火车站-青年宫");

		// Row 1 is the clear row; the list empties and the hint shows again.
		history.performItemClick(history.getChildAt(1), 1, 1);
		assertTrue(TestUtil.waitFor(() -> history.getChildCount() == 0));
		assertEquals(View.VISIBLE, page.findViewById(R.id.tvHistoryHintLine).getVisibility());
		// A fresh start shows that the clearing was stored, not only shown.
		launch();
		assertEquals(View.VISIBLE, page.findViewById(R.id.tvHistoryHintLine).getVisibility());
		assertEquals(0, ((ListView) page.findViewById(R.id.lvHistory)).getCount());
	}

	@Test
	public void suggestsAgainAfterTheTabWasLeft() throws Exception {
		launch();
		typeAndPick("1", -1);
		main.findViewById(R.id.btnTab1).performClick(); // the line tab's view goes
		main.findViewById(R.id.btnTab3).performClick();
		// The page is looked up again because the tab's old view was destroyed.
		page = TestUtil.page(main, LinePage.class);
		// The same four suggestions must appear in the rebuilt view.
		typeAndPick("1", -1);
	}

	/** A search needs a picked suggestion (typing or deleting drops it); a line is kept once per name. */
	@Test
	public void refusesSearchWithoutPickAndKeepsEachLineOnce() throws Exception {
		launch();
		// The full name is typed but nothing is picked, so search must refuse.
		typeAndPick("1路", -1);
		assertNull(search());
		assertEquals("请选择一条关键字用于查询", ShadowToast.getTextOfLatestToast());

		typeAndPick("1", 0);
		EditText box = (EditText) page.findViewById(R.id.etSearch);
		// A delete key press after a pick cancels the pick.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		// Cleared so that the next assertion sees a new toast, not the identical earlier one.
		ShadowToast.reset();
		assertNull(search());
		assertEquals("请选择一条关键字用于查询", ShadowToast.getTextOfLatestToast());
		typeAndPick("1", 0);
		box.append("1"); // typed on with no delete key
		// Appending text also cancels the pick, so nothing starts.
		assertNull(search());

		// Rows 0 and 1 are the two directions of 1路; row 3 is 11路 in its 青年宫-火车站 direction.
		typeAndPick("1", 0);
		assertLineScreen(search(), "1路", "火车站-牡丹广场");
		typeAndPick("1", 1);
		assertLineScreen(search(), "1路", "牡丹广场-火车站");
		typeAndPick("1", 3);
		assertLineScreen(search(), "11路", "青年宫-火车站");

		launch();
		final ListView history = (ListView) page.findViewById(R.id.lvHistory);
		assertTrue(TestUtil.waitFor(() -> history.getChildCount() == 3));
		// Both 1路 directions are stored as one entry. Entries keep the order in which they were
		// first stored, and the clear row ends the list.
		assertEquals("1路, 11路, 清除常用线路", rows(R.id.lvHistory));
	}
}
