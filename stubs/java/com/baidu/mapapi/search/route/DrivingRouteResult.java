// Stand-in for the map-search SDK's driving-route result; no driving search is offered, so it is never sent.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class DrivingRouteResult extends SearchResult {
	DrivingRouteResult() {
		super(false);
	}
}
