/*
 * Declares the data operations that screens use for bus lines, timetables and ads. In the shown
 * implementation, a true update flag resyncs the matching table from the server before the local
 * read.
 */
package com.talrivex.lybus.dao;

import com.talrivex.lybus.model.DataBusAD;
import com.talrivex.lybus.model.DataBusHost;
import com.talrivex.lybus.model.DataBusline;

import java.util.List;

public interface CommonDao
{
	/**
	 * 更新接口
	 */
	boolean updateData(int tableNum);
	/**
	 * 判断当前公交线路的首末班车地名
	 */
	String getLineStartFinish(String startPoint, boolean update);
	/**
	 * 从数据库中获得，当前公交线路的起终点站名
	 */
	DataBusline getLineInfo(String startPoint, boolean update);
	/**
	 * 获取班车时间表
	 */
	List<DataBusHost> getHost(String startPoint, String stTime, String edTime, boolean update);
	/**
	 * 获取所有广告接口
	 */
	List<DataBusAD> getAD(boolean update);
	/**
	 * 获取当前线路的广告
	 */
	List<DataBusAD> getLineAD(int lineId, boolean update);
}
