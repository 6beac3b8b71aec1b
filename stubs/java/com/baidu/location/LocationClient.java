// Stand-in for the location SDK's client over Android's LocationManager GPS provider, on the main looper:
// start() with a scan span of 0 passes on the next fix only, a positive span keeps passing fixes until stop();
// requestLocation() passes on the last known fix, if there is one.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager manager;
	private final List<BDLocationListener> listeners = new ArrayList<>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private final LocationListener gps = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			if (option.scanSpan <= 0) stop();
			deliver(fix);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) return;
		started = true;
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Math.max(0, option.scanSpan), 0, gps, Looper.getMainLooper());
	}

	public void stop() {
		started = false;
		manager.removeUpdates(gps);
	}

	/**
	 * Passes nothing when the client is not started or no GPS fix is known yet; the real client
	 * asks for a new fix instead of replaying an old one.
	 */
	public void requestLocation() {
		final Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (started && fix != null) {
			new Handler(Looper.getMainLooper()).post(() -> deliver(fix));
		}
	}

	private void deliver(Location fix) {
		BDLocation location = new BDLocation(fix);
		for (BDLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
	}
}
