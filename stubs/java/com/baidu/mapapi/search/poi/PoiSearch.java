// Stand-in for the map-search SDK's place search, answered from the city data file (see CityData):
// in-city search by name (best match first) over lines, stations and places; nearby search for stations by distance.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.CityData;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		listener = null;
	}

	/** Lines, stations and places whose name holds the keyword: exact names (or keyword + "路") first, then prefixes, then the rest, shorter first. */
	public void searchInCity(PoiCitySearchOption option) {
		CityData d = CityData.load();
		final String k = option.keyword == null ? "" : option.keyword.trim();
		List<PoiInfo> hits = new ArrayList<>();
		if (!k.isEmpty() && d.inCity(option.city)) {
			for (CityData.Line l : d.lines) {
				if (l.name.contains(k)) hits.add(l.poi());
			}
			List<PoiInfo> others = new ArrayList<>(d.stations.values());
			others.addAll(d.places);
			for (PoiInfo p : others) {
				if (p.name.contains(k)) hits.add(p);
			}
		}
		hits.sort(Comparator.comparingInt((PoiInfo p) -> rank(p, k)).thenComparingInt(p -> base(p).length()));
		deliver(hits, option.pageCapacity);
	}

	/** Stations within the radius, nearest first; a keyword with 公交 asks for any stop, another keyword for stops so named. */
	public void searchNearby(final PoiNearbySearchOption option) {
		String k = option.keyword == null ? "" : option.keyword.trim();
		List<PoiInfo> hits = new ArrayList<>();
		for (PoiInfo s : CityData.load().stations.values()) {
			if ((k.contains("公交") || s.name.contains(k)) && DistanceUtil.getDistance(option.location, s.location) <= option.radius) hits.add(s);
		}
		hits.sort(Comparator.comparingDouble(s -> DistanceUtil.getDistance(option.location, s.location)));
		deliver(hits, option.pageCapacity);
	}

	private static String base(PoiInfo p) {
		return p.type == PoiInfo.POITYPE.BUS_LINE ? p.name.substring(0, p.name.indexOf('(')) : p.name;
	}

	private static int rank(PoiInfo p, String k) {
		String b = base(p);
		return b.equals(k) || b.equals(k + "路") ? 0 : b.startsWith(k) ? 1 : 2;
	}

	private void deliver(List<PoiInfo> hits, int capacity) {
		// Only the first pageCapacity hits are ever sent and no later page can be asked for,
		// unlike the SDK, whose search options take a page number.
		final PoiResult r = new PoiResult(hits.isEmpty() ? null : new ArrayList<>(hits.subList(0, Math.min(capacity, hits.size()))));
		CityData.post(() -> {
			if (listener != null) listener.onGetPoiResult(r);
		});
	}
}
