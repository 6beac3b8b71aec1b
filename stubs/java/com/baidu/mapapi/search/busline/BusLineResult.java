// Stand-in for the map-search SDK's bus-line result: the line's uid and its stations in riding order.
package com.baidu.mapapi.search.busline;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class BusLineResult extends SearchResult {
	public static class BusStation extends RouteNode {
		BusStation(String title, LatLng location) {
			super(title, location);
		}
	}

	private final String uid;
	private final List<BusStation> stations;

	BusLineResult(String uid, List<BusStation> stations) {
		super(stations != null);
		this.uid = uid;
		this.stations = stations;
	}

	public String getUid() {
		return uid;
	}

	public List<BusStation> getStations() {
		return stations;
	}
}
