/*
 * Callback that receives a type, a name and a map coordinate together.
 */
package com.talrivex.lybus.common;

import com.baidu.mapapi.model.LatLng;

public interface ICallBack {
	public void runCallBack(final String type, final String name,
			final LatLng latLng);
}
