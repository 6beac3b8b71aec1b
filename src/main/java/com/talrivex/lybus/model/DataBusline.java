/*
 * Plain holder of an int id and seven public string fields.
 */
package com.talrivex.lybus.model;

public class DataBusline {
	public int id;
	public String xlh;
	public String sm;
	public String zm;
	public String zmf;
	public String bz;
	public String bzf;
	public String time;
}
