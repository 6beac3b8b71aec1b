/*
 * Shows one walking leg of a transfer plan on a Baidu map. The start and end coordinates come from
 * four double extras on the launching intent, and each point gets its own marker icon. The camera
 * is centred on the start point. The MapView's own onResume, onPause and onDestroy are called from
 * the matching activity callbacks, so the map follows the activity lifecycle.
 */
package com.talrivex.lybus.activity;

import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.talrivex.lybus.R;

/**
 * 换乘方案中步行路段的地图：起点、终点各一个标记，以起点为中心
 */
public class PlanMapActivity extends BaseActivity {
	private MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_map);
		mMapView = (MapView) findViewById(R.id.bmapView);
		BaiduMap baiduMap = mMapView.getMap();

		// A missing extra falls back to 0, so an intent without coordinates puts the marker at
		// latitude 0, longitude 0 and not at a real stop.
		LatLng start = new LatLng(getIntent().getDoubleExtra("stLat", 0),
				getIntent().getDoubleExtra("stLon", 0));
		LatLng end = new LatLng(getIntent().getDoubleExtra("endLat", 0),
				getIntent().getDoubleExtra("endLon", 0));
		baiduMap.addOverlay(new MarkerOptions().position(start)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_ico)));
		baiduMap.addOverlay(new MarkerOptions().position(end)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_ico_gray)));
		// Only the centre is moved to the start point; the zoom level stays whatever the map
		// already had, so the end marker can be off screen.
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(start));

		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed before super.onDestroy, so it is torn down while the activity
		// is still in its destroy step.
		mMapView.onDestroy();
		super.onDestroy();
	}
}
