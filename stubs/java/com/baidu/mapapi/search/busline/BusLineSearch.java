// Stand-in for the map-search SDK's bus-line search: a line's stations by uid from the city data file (see CityData).
package com.baidu.mapapi.search.busline;

import com.baidu.mapapi.search.core.CityData;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class BusLineSearch {
	private OnGetBusLineSearchResultListener listener;

	public static BusLineSearch newInstance() {
		return new BusLineSearch();
	}

	public void setOnGetBusLineSearchResultListener(OnGetBusLineSearchResultListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		listener = null;
	}

	/**
	 * Returns nothing, where the SDK's searchBusLine returns whether the request was sent.
	 */
	public void searchBusLine(BusLineSearchOption option) {
		CityData d = CityData.load();
		CityData.Line line = d.inCity(option.city) ? d.line(option.uid) : null;
		List<BusLineResult.BusStation> stations = null;
		if (line != null) {
			stations = new ArrayList<>();
			for (PoiInfo s : line.stops) stations.add(new BusLineResult.BusStation(s.name, s.location));
		}
		final BusLineResult r = new BusLineResult(option.uid, stations);
		CityData.post(() -> {
			if (listener != null) listener.onGetBusLineResult(r);
		});
	}
}
