// Stand-in for the map-search SDK's place record: a station, line or other place from the city data.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public enum POITYPE { POINT, BUS_STATION, BUS_LINE }

	public String name;
	public String uid;
	public String address;
	public POITYPE type;
	public LatLng location;

	public PoiInfo(POITYPE type, String uid, String name, String address, LatLng location) {
		this.type = type;
		this.uid = uid;
		this.name = name;
		this.address = address;
		this.location = location;
	}
}
