// Stand-in for the map-search SDK's transit plan: walk and bus steps, total metres and seconds
// (walking at 1.2 m/s, riding at 20 km/h).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.CityData;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.VehicleInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

public class TransitRouteLine {
	public static class TransitStep {
		public enum TransitRouteStepType { BUSLINE, WALKING }

		private final TransitRouteStepType type;
		private final RouteNode entrance, exit;
		private final VehicleInfo vehicle;

		TransitStep(TransitRouteStepType type, RouteNode entrance, RouteNode exit, VehicleInfo vehicle) {
			this.type = type;
			this.entrance = entrance;
			this.exit = exit;
			this.vehicle = vehicle;
		}

		public TransitRouteStepType getStepType() {
			return type;
		}

		public RouteNode getEntrace() {
			return entrance;
		}

		public RouteNode getExit() {
			return exit;
		}

		public VehicleInfo getVehicleInfo() {
			return vehicle;
		}
	}

	private static final double WALK_SPEED = 1.2, BUS_SPEED = 20 / 3.6;
	private final List<TransitStep> steps = new ArrayList<>();
	private double metres, seconds;
	double walk;
	int rides;

	/** Adds a walk unless both ends are the same spot. */
	void walk(RouteNode in, RouteNode out) {
		// A straight-line distance, where the SDK's walking steps follow the streets.
		double m = DistanceUtil.getDistance(in.getLocation(), out.getLocation());
		if (m < 1) return;
		steps.add(new TransitStep(TransitStep.TransitRouteStepType.WALKING, in, out, null));
		metres += m;
		walk += m;
		seconds += m / WALK_SPEED;
	}

	/** Adds a ride on the line from stop i to stop j (i < j). */
	void ride(CityData.Line line, int i, int j) {
		for (int s = i; s < j; s++) {
			// The ride is the sum of straight hops between stops, not the bus's road path.
			double m = DistanceUtil.getDistance(line.stops.get(s).location, line.stops.get(s + 1).location);
			metres += m;
			seconds += m / BUS_SPEED;
		}
		steps.add(new TransitStep(TransitStep.TransitRouteStepType.BUSLINE, node(line.stops.get(i)),
				node(line.stops.get(j)), new VehicleInfo(line.name, line.uid, j - i)));
		rides++;
	}

	static RouteNode node(PoiInfo station) {
		return new RouteNode(station.name, station.location);
	}

	public List<TransitStep> getAllStep() {
		return steps;
	}

	public int getDistance() {
		return (int) Math.round(metres);
	}

	public int getDuration() {
		return (int) Math.round(seconds);
	}
}
