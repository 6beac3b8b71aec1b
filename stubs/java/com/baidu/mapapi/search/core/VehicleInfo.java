// Stand-in for the map-search SDK's vehicle record of a bus step: line title, line uid, stops ridden.
package com.baidu.mapapi.search.core;

public class VehicleInfo {
	private final String title, uid;
	private final int passStationNum;

	public VehicleInfo(String title, String uid, int passStationNum) {
		this.title = title;
		this.uid = uid;
		this.passStationNum = passStationNum;
	}

	public String getTitle() {
		return title;
	}

	public String getUid() {
		return uid;
	}

	public int getPassStationNum() {
		return passStationNum;
	}
}
