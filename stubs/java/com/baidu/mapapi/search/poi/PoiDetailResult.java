// Stand-in for the map-search SDK's place-detail result; no detail search is offered, so it is never sent.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
	PoiDetailResult() {
		super(false);
	}
}
