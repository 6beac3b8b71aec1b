package com.talrivex.lybus.model;

/**
 * The string fields start empty rather than null. The int fields start at 0.
 */
public class DataBusAD {

	/**
	 * ID 照片名称 发布者 链接 显示时间 线路号
	 */
	public int id;
	public String imagePath = "";
	public String name = "";
	public String publisher = "";
	public String url = "";
	public int showtime;
	public int xianlu_id;
}
