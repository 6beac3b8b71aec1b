// Stand-in for the map-search SDK's transit route search over the lines of the city data file (see CityData):
// walk to a station within reach of the start, ride one line in its order or two lines meeting at a shared station,
// walk from a station within reach of the end. One plan per line combination, ordered by the policy.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityData;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RoutePlanSearch {
	/** Farthest walk, in metres, to the first station and from the last one. */
	private static final double REACH = 1000;
	private OnGetRoutePlanResultListener listener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		listener = null;
	}

	/**
	 * Returns nothing, where the SDK's transitSearch returns whether the request was sent.
	 */
	public void transitSearch(TransitRoutePlanOption option) {
		CityData d = CityData.load();
		LatLng from = option.from.location, to = option.to.location;
		Comparator<TransitRouteLine> order = order(option.policy);
		Map<String, TransitRouteLine> best = new LinkedHashMap<>();
		boolean known = from != null && to != null; // a named end the city data does not hold finds nothing
		for (CityData.Line a : d.inCity(option.city) && known ? d.lines : new ArrayList<CityData.Line>()) {
			for (int i = 0; i < a.stops.size(); i++) {
				if (DistanceUtil.getDistance(from, a.stops.get(i).location) > REACH) continue;
				for (int j = i + 1; j < a.stops.size(); j++) {
					keep(best, order, from, to, a, i, j, null, 0, 0);
					for (CityData.Line b : d.lines) {
						int k = b.indexOf(a.stops.get(j).name);
						for (int m = k + 1; k >= 0 && !b.name.equals(a.name) && m < b.stops.size(); m++) {
							keep(best, order, from, to, a, i, j, b, k, m);
						}
					}
				}
			}
		}
		// Plans another plan beats on time, rides and walking at once are dropped.
		List<TransitRouteLine> plans = new ArrayList<>();
		for (TransitRouteLine p : best.values()) {
			boolean beaten = false;
			for (TransitRouteLine q : best.values()) {
				beaten |= q.getDuration() <= p.getDuration() && q.rides <= p.rides && q.walk <= p.walk
						&& (q.getDuration() < p.getDuration() || q.rides < p.rides || q.walk < p.walk);
			}
			if (!beaten) plans.add(p);
		}
		plans.sort(order);
		final TransitRouteResult r = new TransitRouteResult(plans);
		CityData.post(() -> {
			if (listener != null) listener.onGetTransitRouteResult(r);
		});
	}

	/** Builds the plan riding a from i to j (then b from k to m, if given) and keeps it if it ends within reach and beats the kept one. */
	private static void keep(Map<String, TransitRouteLine> best, Comparator<TransitRouteLine> order, LatLng from, LatLng to,
			CityData.Line a, int i, int j, CityData.Line b, int k, int m) {
		CityData.Line last = b == null ? a : b;
		int end = b == null ? j : m;
		if (DistanceUtil.getDistance(last.stops.get(end).location, to) > REACH) return;
		TransitRouteLine plan = new TransitRouteLine();
		plan.walk(new RouteNode(null, from), TransitRouteLine.node(a.stops.get(i)));
		plan.ride(a, i, j);
		if (b != null) plan.ride(b, k, m);
		plan.walk(TransitRouteLine.node(last.stops.get(end)), new RouteNode(null, to));
		String key = a.uid + (b == null ? "" : "+" + b.uid);
		if (!best.containsKey(key) || order.compare(plan, best.get(key)) < 0) best.put(key, plan);
	}

	private static Comparator<TransitRouteLine> order(TransitRoutePlanOption.TransitPolicy policy) {
		Comparator<TransitRouteLine> time = Comparator.comparingInt(TransitRouteLine::getDuration);
		if (policy == TransitRoutePlanOption.TransitPolicy.EBUS_TRANSFER_FIRST) {
			return Comparator.comparingInt((TransitRouteLine p) -> p.rides).thenComparing(time);
		}
		if (policy == TransitRoutePlanOption.TransitPolicy.EBUS_WALK_FIRST) {
			return Comparator.comparingDouble((TransitRouteLine p) -> p.walk).thenComparing(time);
		}
		return time.thenComparingInt(p -> p.rides);
	}
}
