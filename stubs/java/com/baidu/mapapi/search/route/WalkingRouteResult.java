// Stand-in for the map-search SDK's walking-route result; no walking search is offered, so it is never sent.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class WalkingRouteResult extends SearchResult {
	WalkingRouteResult() {
		super(false);
	}
}
