// Stand-in for the map-search SDK's bus-line search callback.
package com.baidu.mapapi.search.busline;

public interface OnGetBusLineSearchResultListener {
	void onGetBusLineResult(BusLineResult result);
}
