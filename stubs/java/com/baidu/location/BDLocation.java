// Stand-in for the location SDK's fix: the latitude and longitude of a GPS fix from Android's LocationManager.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private final double latitude, longitude;

	BDLocation(Location fix) {
		latitude = fix.getLatitude();
		longitude = fix.getLongitude();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
