package com.talrivex.lybus.common;

import com.baidu.mapapi.model.LatLng;

public interface ICallBack {
	public void runCallBack(final String city, final String address,
			final LatLng latLng);
}
