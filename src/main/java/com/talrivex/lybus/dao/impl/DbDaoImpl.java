/*
 * Implements CommonDao by copying tables from a remote SQL Server database, reached over JDBC
 * through the jTDS driver, into the local SQLite store behind AppConfig.sqliteHelper, then
 * answering every read from SQLite. When update is true, each reader first calls updateData for
 * its table. updateData opens a fresh connection, runs the remote query, calls cleanTbale on the
 * local table, batch-inserts the rows and closes the connection. Connection, statement and result
 * set live in instance fields; updateData is synchronized, so two syncs on one instance do not
 * interleave over them. getHost stores its filter arguments in fields that updateData(3) then
 * reads.
 */
package com.talrivex.lybus.dao.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.talrivex.lybus.config.AppConfig;
import com.talrivex.lybus.dao.CommonDao;
import com.talrivex.lybus.model.DataBusAD;
import com.talrivex.lybus.model.DataBusHost;
import com.talrivex.lybus.model.DataBusline;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DbDaoImpl implements CommonDao
{
	/**
	 * These are set by connection and released by closeConnection. stmt stays null when the
	 * connection attempt fails, which makes both getResult overloads return null.
	 */
	private Connection con = null;
	private Statement stmt = null;
	private ResultSet result = null;
	/**
	 * Filter values for updateData(3), set only by getHost; an empty string means that filter is
	 * not applied.
	 */
	private String hostLineNmae = "";
	private String stHostTime = "";
	private String edHostTime = "";
	
	/**
	 * Opens a new connection for each sync, taking URL, user and password from the lybus.db.*
	 * system properties with built-in defaults. Any failure is only printed and leaves con or stmt
	 * null.
	 */
	private void  connection()
	{
		try
		{
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			con = DriverManager.getConnection(
					System.getProperty("lybus.db.url", "jdbc:jtds:sqlserver://203.0.113.9:1433/lygj2013"),
					System.getProperty("lybus.db.user", "DB_USER"), System.getProperty("lybus.db.password", "DB_PASSWORD"));
			stmt = con.createStatement();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/** Doubles the quote character so the value stays inside a quoted SQL literal. */
	private static String escapeSql(String value, String quote)
	{
		// For example, O'Neil with quote ' becomes O''Neil, and null passes through unchanged.
		return value == null ? null : value.replace(quote, quote + quote);
	}
	
	/**
	 * Runs an unparameterized query on the shared statement. Returns null when there is no
	 * statement or the query throws, and callers treat null as no remote data.
	 */
	private ResultSet getResult(String sql)
	{
		ResultSet rs = null;
		if (stmt == null)
		{
			rs = null;
		}
		else
		{
			try
			{
				rs = stmt.executeQuery(sql);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				rs = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				rs = null;
			}	
		}
		return rs;
	}
	
	/**
	 * Binds each list entry, in order, to placeholders at 1-based positions, so params must match
	 * the number and order of ? marks in sql. Returns null when not connected or on any error.
	 */
	private ResultSet getResult(String sql, List<String> params)
	{
		if (stmt == null || con == null)
		{
			return null;
		}
		try
		{
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++)
			{
				ps.setString(i + 1, params.get(i));
			}
			return ps.executeQuery();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Closes the result set, the statement and the connection in that order, the reverse of their
	 * creation.
	 */
	private void closeConnection()
	{
		try
	    {
		  if (result != null) result.close(); 
		  if (stmt != null) stmt.close(); 
		  if (con != null) con.close();
		}
		catch (SQLException e)
		{
		  e.printStackTrace();
		}
		catch (Exception e)
		{
		  e.printStackTrace();
		}
	}

	/**
	 * The table is chosen by number: 1 is gj_ad, 2 is gj_xianlu and 3 is host. Any other number
	 * just connects, closes and returns false. On success the method returns executeBatch's
	 * result; it returns false when the remote query gives no result set or reading it throws.
	 */
	public synchronized boolean updateData(int tableNum)
	{
		boolean returnValue = false;
		connection();
	    String sqlString,sql;
	    switch (tableNum)
		{
		case 1:
			sql = "SELECT * FROM gj_ad";
			result = getResult(sql);
			sqlString = "insert into gj_ad(imagePath,name,publisher,url,xianlu_id,showtime) values(?,?,?,?,?,?)";
			ArrayList<Object[]> list = new ArrayList<Object[]>();
			// cleanTbale is called only after the remote query returned a result set, so when the
			// server is unreachable the local table is not touched.
			if (result != null)
			{
				AppConfig.sqliteHelper.cleanTbale("gj_ad");
				try
				{
					while (result.next())
					{
						Object[] obj = { result.getString("imagePath"),
								result.getString("name"),
								result.getString("publisher"),
								result.getString("url"),
								result.getInt("xianlu_id"),
								result.getInt("showtime") };
						list.add(obj);
					}
					// The finally block closes the connection before this value is returned; on an
					// exception the switch breaks and the method returns false.
					return AppConfig.sqliteHelper.executeBatch(sqlString, list);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				} finally
				{
					closeConnection();
				}
			} else { closeConnection(); return returnValue; }
			break;
		case 2:
	        sql = "SELECT * FROM gj_xianlu";
	        result = getResult(sql);
	        if (result != null)
	        {
	          AppConfig.sqliteHelper.cleanTbale("gj_xianlu");
	          sqlString = "insert into gj_xianlu(zm,bz,sm,time,xlh,zmf,bzf) values(?,?,?,?,?,?,?)";

	          ArrayList<Object[]> list2 = new ArrayList<Object[]>();
	          try
	          {
	            while (this.result.next())
	            {
	              // Values follow the insert column order. zm and xlh are trimmed without a null
	              // check, the four optional text columns become "" when null, and time is copied
	              // untrimmed.
	              Object[] obj = { this.result.getString("zm").trim(), this.result.getString("bz") == null ? "" : this.result.getString("bz").trim(), this.result.getString("sm") == null ? "" : this.result.getString("sm").trim(), this.result.getString("time"), this.result.getString("xlh").trim(), this.result.getString("zmf") == null ? "" : this.result.getString("zmf").trim(), this.result.getString("bzf") == null ? "" : this.result.getString("bzf").trim() };
	              list2.add(obj);
	            }
	            return AppConfig.sqliteHelper.executeBatch(sqlString, list2);
	          }
	          catch (Exception e)
	          {
	            e.printStackTrace();
	          }
	          finally
	          {
	            closeConnection();
        	  }
	        }
	        else
	        {
	          closeConnection();
	          return returnValue;
	        }
	        break;
		case 3:
			sql = "SELECT host.*,station.name,sender.cph FROM host inner join station on host.bs=station.bs inner join sender on host.kh=sender.kh";
			List<String> hostParams = new ArrayList<String>();
			if(!stHostTime.equals("") && !edHostTime.equals(""))
			{
				sql = sql + " AND host.time between ? AND ?";
				hostParams.add(stHostTime);
				hostParams.add(edHostTime);
			}
			if(!hostLineNmae.equals(""))
			{
				sql = sql + " AND host.xlh=?";
				hostParams.add(hostLineNmae);
			}
			result = getResult(sql, hostParams);
			sqlString = "insert into host(time,bs,kh,stationName,xlh,cph) values(?,?,?,?,?,?)";
			if (result != null)
			{
				AppConfig.sqliteHelper.cleanTbale("host",hostLineNmae);
				ArrayList<Object[]> list3 = new ArrayList<Object[]>();
				if (result != null)
				{
					try
					{
						// timeOld starts empty, so the first row is always kept. Each row is
						// compared only with the last kept row, so equal times separated by a
						// different time are both stored.
						String timeOld = "";
						while (result.next())
						{
							// consecutive rows with the same time are stored once
							if(!result.getString("time").equals(timeOld))
							{
								Object[] obj = { result.getString("time"),
									result.getString("bs").trim(),
									result.getString("kh").trim(),
									result.getString("name").trim(),
									result.getString("xlh").trim(),
									result.getString("cph").trim() };
								timeOld = result.getString("time");
								list3.add(obj);	
							}						
						}
						return AppConfig.sqliteHelper.executeBatch(sqlString, list3);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					} finally
					{
						closeConnection();
					}
				} else return returnValue; 
			}else { closeConnection(); return returnValue; }
			break;
		default:
			break;
		}
		// Reached only for an unknown table number or after an exception inside a case;
		// closeConnection runs again and false is returned.
		closeConnection();
		return returnValue;
	}

	/**
	 * startPoint is a comma-separated list of line numbers, each matched with OR. Each zm is split
	 * on '-', and only its first and last parts are kept with the line number. For example, rows
	 * (zm A-B-C, xlh 1) and (zm D-E, xlh 2) give "A-C;1,D-E;2". A zm without '-' yields "A-A;1",
	 * and no match yields an empty string.
	 */
	public String getLineStartFinish(String startPoint, boolean update)
	{
		if (update)
		{
			updateData(2);
		}
		String[] line = startPoint.split(",");
		String sql = "SELECT * FROM gj_xianlu WHERE xlh='" + escapeSql(line[0], "'") + "'";
		for (int i = 1; i < line.length; i++)
		{
			sql = sql + " or xlh='" + escapeSql(line[i], "'") + "'";
		}
		Pair<Cursor, SQLiteDatabase> curs = AppConfig.sqliteHelper.queryData(sql,
				null);
		Cursor cursor = curs.first;
		String array = "";
		while (cursor.moveToNext())
		{
			String[] spStr = cursor.getString(cursor.getColumnIndex("zm"))
					.split("-");
			// isLast chooses the separator, so no trailing comma follows the final entry.
			if (!cursor.isLast())
				array = array
						+ (spStr[0] + "-" + spStr[(spStr.length - 1)] + ";" + cursor
								.getString(cursor.getColumnIndex("xlh")))
						+ ",";
			if (cursor.isLast())
			{
				array = array
						+ (spStr[0] + "-" + spStr[(spStr.length - 1)] + ";" + cursor
								.getString(cursor.getColumnIndex("xlh")));
			}
		}
		cursor.close();
		curs.second.close();
		return array;
	}

	/**
	 * If several rows share the line number, the last row read wins. With no match, a DataBusline
	 * with default field values is returned.
	 */
	public DataBusline getLineInfo(String startPoint, boolean update)
	{
		if (update)
		{
			updateData(2);
		}
		String sql = "SELECT * FROM gj_xianlu WHERE xlh=\"" + escapeSql(startPoint, "\"")
				+ "\"";
		Pair<Cursor, SQLiteDatabase> curs = AppConfig.sqliteHelper.queryData(sql,
				null);
		Cursor cursor = curs.first;
		DataBusline data = new DataBusline();
		while (cursor.moveToNext())
		{
			data.id = cursor.getInt(cursor.getColumnIndex("id"));
			data.bz = cursor.getString(cursor.getColumnIndex("bz"));
			data.sm = cursor.getString(cursor.getColumnIndex("sm"));
			data.time = cursor.getString(cursor.getColumnIndex("time"));
			data.xlh = cursor.getString(cursor.getColumnIndex("xlh"));
			data.zm = cursor.getString(cursor.getColumnIndex("zm"));
			data.zmf = cursor.getString(cursor.getColumnIndex("zmf"));
			data.bzf = cursor.getString(cursor.getColumnIndex("bzf"));
		}
		cursor.close();
		curs.second.close();
		return data; 
	}
	
	/**
	 * Stores the three arguments in fields before calling updateData(3), which builds its remote
	 * filter from them. All three must be non-null when update is true, because updateData calls
	 * equals on them.
	 */
	public List<DataBusHost> getHost(String startPoint, String stTime, String edTime, boolean update) 
   {
		hostLineNmae = startPoint;
		stHostTime = stTime;
		edHostTime = edTime;
		if(update) updateData(3);
		List<DataBusHost> list = new ArrayList<DataBusHost>();
		// The local query filters only by line number, so the time range limits only what gets
		// synced. Grouping by every column collapses identical rows, and results come highest id
		// first.
		String sql = "SELECT * FROM host WHERE xlh='" + escapeSql(startPoint, "'") + "'"+
				" group by kh,time,bs,xlh,id,stationName,cph  ORDER BY id desc ";
		Pair<Cursor, SQLiteDatabase> curs = AppConfig.sqliteHelper.queryData(sql, null);
		Cursor cursor = curs.first;
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				DataBusHost data = new DataBusHost();
				data.id = cursor.getInt(cursor.getColumnIndex("id"));
				data.time = cursor.getString(cursor.getColumnIndex("time"));
				data.bs = cursor.getString(cursor.getColumnIndex("bs"));
				data.kh = cursor.getString(cursor.getColumnIndex("kh"));
				data.stationName = cursor.getString(cursor.getColumnIndex("stationName"));
				data.xlh = cursor.getString(cursor.getColumnIndex("xlh"));
				data.cph = cursor.getString(cursor.getColumnIndex("cph"));
				list.add(data);
			}
			cursor.close();
			curs.second.close();
			return list;
		}
		// A null cursor gives a null result rather than an empty list, unlike the other readers.
		if (curs.second != null) curs.second.close();
		return null;
	}
	//获得所有满足条件的广告
	public List<DataBusAD> getAD(boolean update)
	{
		if (update)
		{
			updateData(1);
		}
		List<DataBusAD> list = new ArrayList<DataBusAD>();
		String sql = "SELECT * FROM gj_ad";
		Pair<Cursor, SQLiteDatabase> curs = AppConfig.sqliteHelper.queryData(sql,
				null);
		Cursor cursor = curs.first;
		while (cursor.moveToNext())
		{
			DataBusAD data = new DataBusAD();
			data.id = cursor.getInt(cursor.getColumnIndex("id"));
			data.imagePath = cursor.getString(cursor.getColumnIndex("imagePath"));
			data.name = cursor.getString(cursor.getColumnIndex("name"));
			data.publisher = cursor.getString(cursor.getColumnIndex("publisher"));
			data.url = cursor.getString(cursor.getColumnIndex("url"));
			data.xianlu_id = cursor.getInt(cursor.getColumnIndex("xianlu_id"));
			data.showtime = cursor.getInt(cursor.getColumnIndex("showtime"));
			list.add(data);
		}
		cursor.close();
		curs.second.close();
		return list;
	}
	//获得线路的广告
	public List<DataBusAD> getLineAD(int lineId, boolean update)
	{
		// updateData(1) resyncs the whole ad table, not only the ads for this line.
		if(update)
		{
			updateData(1);
		}
		List<DataBusAD> list = new ArrayList<DataBusAD>();
		// lineId is an int, so it is concatenated straight into the SQL without quoting.
		String sql = "SELECT * FROM gj_ad WHERE xianlu_id=" + lineId;
		Pair<Cursor, SQLiteDatabase> curs = AppConfig.sqliteHelper.queryData(sql, null);
		Cursor cursor = curs.first;
		while (cursor.moveToNext())
		{
			DataBusAD data = new DataBusAD();
			data.id = cursor.getInt(cursor.getColumnIndex("id"));
			data.imagePath = cursor.getString(cursor.getColumnIndex("imagePath"));
			data.name = cursor.getString(cursor.getColumnIndex("name"));
			data.publisher = cursor.getString(cursor.getColumnIndex("publisher"));
			data.url = cursor.getString(cursor.getColumnIndex("url"));
			data.xianlu_id = cursor.getInt(cursor.getColumnIndex("xianlu_id"));
			data.showtime = cursor.getInt(cursor.getColumnIndex("showtime"));
			list.add(data);
		}
		cursor.close();
		curs.second.close();
		return list;
	}
}
