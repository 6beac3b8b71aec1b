// Stand-in for the map-search SDK's transit result: the plans in policy order, or null with RESULT_NOT_FOUND.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class TransitRouteResult extends SearchResult {
	private final List<TransitRouteLine> lines;

	TransitRouteResult(List<TransitRouteLine> lines) {
		super(!lines.isEmpty());
		this.lines = lines.isEmpty() ? null : lines;
	}

	public List<TransitRouteLine> getRouteLines() {
		return lines;
	}
}
