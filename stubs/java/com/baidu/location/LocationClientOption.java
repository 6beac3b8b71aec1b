// Stand-in for the location SDK's options. Only the scan span matters here: 0 asks for one fix,
// a positive span (ms) for fixes at that interval; the other settings are taken and have no effect on GPS fixes.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode { Hight_Accuracy }

	int scanSpan;

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setLocationMode(LocationMode mode) {
	}

	/**
	 * Ignored; the real SDK converts fixes to the coordinate type named here.
	 */
	public void setCoorType(String coorType) {
	}

	public void setTimeOut(int timeOut) {
	}

	public void setNeedDeviceDirect(boolean need) {
	}

	public void setIsNeedAddress(boolean need) {
	}
}
