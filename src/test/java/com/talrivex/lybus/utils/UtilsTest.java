/*
 * Pins down how the app's helpers behave: the next-bus text from BusLocationUtil, plan ordering by
 * BusLineModelComparable, values kept by SharedPreferenceHelper, and TaskThread's timing of its
 * work. The comparator reads static flags, so tests set them directly and resetSort puts them back
 * after each test. The private helpers at the end build the models and turn results into strings
 * that the assertions compare.
 */
package com.talrivex.lybus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrivex.lybus.common.TaskThread;
import com.talrivex.lybus.model.BusLineModel;
import com.talrivex.lybus.model.SimpleModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The helpers offered to callers, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * Restores the defaults, no key and ascending, because the flags are static and a key left on
	 * would change the order seen by a later test.
	 */
	@After
	public void resetSort() {
		BusLineModelComparable.sortByDur = false;
		BusLineModelComparable.sortBySteps = false;
		BusLineModelComparable.sortByWalking = false;
		BusLineModelComparable.sortASC = true;
	}

	@Test
	public void busLocationNamesTheNearestBus() {
		// Stop 5 against 01 and 03 after the dash leaves 4 and 2 stops, so the second bus is
		// named, at 10 minutes a stop.
		assertEquals("豫C2还有2站,约20分", info(5, bus("豫C1", "11路", "11-01"), bus("豫C2", "11路", "11-03")));
	}

	@Test
	public void busLocationRules() {
		assertEquals("尚未发车", BusLocationUtil.getBusLocationInfo(null, 3, 0));
		assertEquals("尚未发车", BusLocationUtil.getBusLocationInfo(new ArrayList<SimpleModel>(), 3, 0));
		// a bus at the stop wins over a near one listed before it; one- and two-digit line numbers
		assertEquals("豫C3已经到站", info(12, bus("豫C1", "1路", "1-11"), bus("豫C3", "26路", "26-12")));
		// of the buses one stop away the last listed is named
		assertEquals("豫C2即将到站，请做好准备", info(4, bus("豫C1", "1路", "1-03"), bus("豫C2", "5路", "5-03")));
		// equally far: the first listed
		assertEquals("豫C1还有3站,约30分", info(7, bus("豫C1", "1路", "1-04"), bus("豫C2", "1路", "1-04")));
		// a bus past the stop is not coming: the next one that is, or none
		assertEquals("豫C2还有3站,约30分", info(7, bus("豫C1", "1路", "1-09"), bus("豫C2", "1路", "1-04")));
		// With its only bus past stop 7 nothing is coming, so the text is the same as for an empty
		// list.
		assertEquals("尚未发车", info(7, bus("豫C1", "1路", "1-09")));
		// One degree of latitude comes out near 111.32, which is kilometres.
		assertEquals(111.32, BusLocationUtil.getDistance(34.0, 112.0, 35.0, 112.0), 0.01);
		assertEquals(0.0, BusLocationUtil.getDistance(34.6, 112.4, 34.6, 112.4), 0.0);
	}

	@Test
	public void comparatorSortsPlansByTheChosenKey() {
		List<BusLineModel> plans = new ArrayList<BusLineModel>(Arrays.asList(plan("b", "40分钟", "1", "500米"),
				plan("c", "100分钟", "2", "100米"), plan("a", "30分钟", "2", "900米")));
		BusLineModelComparable.sortByDur = true; // as numbers: 30 < 40 < 100
		Collections.sort(plans, new BusLineModelComparable());
		assertEquals("a,b,c", names(plans));
		BusLineModelComparable.sortASC = false;
		Collections.sort(plans, new BusLineModelComparable());
		assertEquals("c,b,a", names(plans));
	}

	@Test
	public void comparatorKeysAndTies() {
		// One instance serves every sort below, so the flags are read at each comparison rather
		// than fixed when the comparator is made.
		BusLineModelComparable c = new BusLineModelComparable();
		List<BusLineModel> plans = new ArrayList<BusLineModel>(Arrays.asList(plan("z", "50分钟", "2", "100米"),
				plan("y", "40分钟", "1", "500米"), plan("x", "30分钟", "2", "900米")));
		// Collections.sort is stable, so when every pair compares equal the input order stays.
		Collections.sort(plans, c); // no key chosen: input order
		assertEquals("z,y,x", names(plans));
		BusLineModelComparable.sortBySteps = true; // steps: y < z = x, ties keep their order
		Collections.sort(plans, c);
		assertEquals("y,z,x", names(plans));
		// Durations 30, 40 and 50 put x, y and z in that order whatever their steps.
		BusLineModelComparable.sortByDur = true; // duration comes first
		Collections.sort(plans, c);
		assertEquals("x,y,z", names(plans));
		BusLineModelComparable.sortByDur = false;
		BusLineModelComparable.sortBySteps = false;
		BusLineModelComparable.sortByWalking = true; // walking: z < y < x
		BusLineModelComparable.sortASC = false;
		Collections.sort(plans, c);
		assertEquals("x,y,z", names(plans));
		BusLineModelComparable.sortASC = true;
		Collections.sort(plans, c);
		assertEquals("z,y,x", names(plans));
	}

	@Test
	public void preferencesKeepValuesAndObjects() {
		Context context = RuntimeEnvironment.getApplication();
		// A helper made without a name and one named other write separate stores; every read below
		// goes through a fresh helper, so the values were kept and not just held in an object.
		new SharedPreferenceHelper(context).setValue("history_line", "[\"1路\",\"5路\"]");
		new SharedPreferenceHelper(context, "other").setIntValue("ver", 7);
		new SharedPreferenceHelper(context).setObj("plans", new ArrayList<String>(Arrays.asList("1路", "5路")));
		SharedPreferenceHelper helper = new SharedPreferenceHelper(context);
		assertEquals("[\"1路\",\"5路\"]", helper.getValue("history_line"));
		// A key never written reads as an empty string, not null.
		assertEquals("", helper.getValue("history_station"));
		// The int was written under the name other, so it is not seen here and the fallback -1
		// comes back.
		assertEquals(-1, helper.getIntValue("ver", -1));
		assertEquals(7, new SharedPreferenceHelper(context, "other").getIntValue("ver", -1));
		// The list set as an object reads back as an equal list.
		assertEquals(Arrays.asList("1路", "5路"), helper.getObj("plans"));
		assertNull(helper.getObj("missing"));
		helper.setObj("bad", new Object()); // not serializable: nothing kept
		assertNull(helper.getObj("bad"));
	}

	@Test
	public void taskThreadsRunAndTimeTheirWork() throws Exception {
		// Synchronized because both tasks add to it at once from pool threads.
		final List<String> done = Collections.synchronizedList(new ArrayList<String>());
		ExecutorService pool = Executors.newFixedThreadPool(2);
		// invokeAll waits until both tasks finish or 10 seconds pass, and gives back the futures
		// in the order the tasks were passed.
		List<Future<Long>> times = pool.invokeAll(Arrays.<Callable<Long>>asList(new TaskThread() {
			@Override
			public void doSomeThing() {
				try {
					Thread.sleep(60);
				} catch (InterruptedException e) {
					// Sleep's checked exception is wrapped because this override declares none.
					throw new RuntimeException(e);
				}
				done.add("a");
			}
		}, new TaskThread() {
			@Override
			public void doSomeThing() {
				done.add("b");
				throw new IllegalStateException("fails"); // still timed, not thrown
			}
		}), 10, TimeUnit.SECONDS);
		pool.shutdown();
		// The first task's returned time must show its 60 ms sleep; 50 leaves room for a coarse
		// clock.
		assertTrue(times.get(0).get() >= 50);
		assertTrue(times.get(1).get() >= 0);
		// The two threads may add in either order, so the list is sorted before comparing.
		assertEquals(Arrays.asList("a", "b"), sorted(done));
	}

	private static String info(int stop, SimpleModel... buses) {
		return BusLocationUtil.getBusLocationInfo(Arrays.asList(buses), stop, System.currentTimeMillis());
	}

	private static SimpleModel bus(String cph, String xlh, String bs) {
		SimpleModel m = new SimpleModel();
		m.cph = cph;
		m.xlh = xlh;
		m.bs = bs;
		return m;
	}

	private static BusLineModel plan(String name, String duration, String steps, String walking) {
		BusLineModel m = new BusLineModel();
		m.setBusLineNames(name);
		m.setDuration(duration);
		m.setSteps(steps);
		m.setWalkingStepsDistance(walking);
		return m;
	}

	private static String names(List<BusLineModel> plans) {
		StringBuilder b = new StringBuilder();
		for (BusLineModel m : plans) {
			b.append(b.length() > 0 ? "," : "").append(m.getBusLineNames());
		}
		return b.toString();
	}

	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		Collections.sort(copy);
		return copy;
	}
}
