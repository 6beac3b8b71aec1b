package com.talrivex.lybus.model;

/**
 * Every string field starts null and id starts at 0.
 */
public class DataBusHost {

	/**
	 * ID 主公交线编号 车牌号 子公交线编号 站点名称 时间
	 */
	public int id;
	public String xlh;
	public String cph;
	public String bs;
	public String stationName;
	public String time;
	public String kh;
}
