// Stand-in for the map-search SDK's route node: where a route step begins or ends (title null for a bare point).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class RouteNode {
	private final String title;
	private final LatLng location;

	public RouteNode(String title, LatLng location) {
		this.title = title;
		this.location = location;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getLocation() {
		return location;
	}
}
