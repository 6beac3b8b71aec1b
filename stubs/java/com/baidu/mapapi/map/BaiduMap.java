// Stand-in for the map SDK's map controller: keeps the markers added and the status (centre) set; draws nothing.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private final List<Marker> markers = new ArrayList<>();
	private MapStatus status = new MapStatus(null);

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.create();
		if (overlay instanceof Marker) markers.add((Marker) overlay);
		return overlay;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = new MapStatus(update.target);
	}

	public MapStatus getMapStatus() {
		return status;
	}
}
