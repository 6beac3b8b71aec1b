/*
 * Loads an H2 script as the server and uses LocSession.commonDao. A true flag pulls rows from the
 * server into SQLite; a false flag reads SQLite only. The first test refreshes, then points
 * lybus.db.url at a database that cannot be opened, so every later read must be served from
 * SQLite. Host reports are filtered by line and by a time window, listed newest first with one row
 * per repeated report, and joined with station names and plate numbers. The window and line
 * filters must also survive a refresh without touching other lines. getLineStartFinish is checked
 * for several lines, for lines that do not exist and for a quoted name.
 */
package com.talrivex.lybus.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talrivex.lybus.TestUtil;
import com.talrivex.lybus.config.LocSession;
import com.talrivex.lybus.model.DataBusAD;
import com.talrivex.lybus.model.DataBusHost;
import com.talrivex.lybus.model.DataBusline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The server (an H2 script of the test's own) refreshed into SQLite and read back. */
@RunWith(RobolectricTestRunner.class)
public class DbDaoImplTest {

	/**
	 * Window bounds written in the same text format as host.time, so rows are compared as strings
	 * of one layout.
	 */
	private static final String ST = "2024/05/01 08:00:00", ED = "2024/05/01 09:00:00";
	/**
	 * CREATE IF NOT EXISTS and MERGE KEY let the script run again over data a previous run left
	 * behind.
	 */
	private static final String SCRIPT = "CREATE TABLE IF NOT EXISTS gj_ad(id INT PRIMARY KEY, imagePath VARCHAR(255),"
			+ " name VARCHAR(255), publisher VARCHAR(255), url VARCHAR(4000), xianlu_id INT, showtime INT);\n"
			+ "CREATE TABLE IF NOT EXISTS gj_xianlu(id INT PRIMARY KEY, xlh VARCHAR(5), zm VARCHAR(1000), bz VARCHAR(400),"
			+ " time VARCHAR(30), sm VARCHAR(200), zmf VARCHAR(1000), bzf VARCHAR(400));\n"
			+ "CREATE TABLE IF NOT EXISTS station(bs VARCHAR(5) PRIMARY KEY, name VARCHAR(16));\n"
			+ "CREATE TABLE IF NOT EXISTS sender(kh VARCHAR(6) PRIMARY KEY, cph VARCHAR(10));\n"
			+ "CREATE TABLE IF NOT EXISTS host(id INT PRIMARY KEY, time VARCHAR(30), bs VARCHAR(5), kh VARCHAR(6), xlh VARCHAR(5));\n"
			+ "MERGE INTO gj_ad KEY(id) VALUES (1, 'ad/a.png', '出行', '公交', 'a.html', 0, 5),"
			+ " (2, 'ad/b.png', '1路沿线', '公交', 'b.html', 1, 3);\n"
			+ "MERGE INTO gj_xianlu KEY(id) VALUES (1, '1路', '东站-中街-西站', '1元', '06:00-21:00', '无人售票', '西站-中街-东站', '1元'),"
			+ " (2, '5路', '南站-北站', '2元', '06:30-20:00', '空调车', '北站-南站', '2元'),"
			+ " (3, '11路', '东站-桥头-河口-公园', '1元', '07:00-22:00', '', '公园-河口-桥头-东站', '1元');\n"
			+ "MERGE INTO station KEY(bs) VALUES ('1-01', '东站'), ('1-02', '中街'), ('1-03', '西站'), ('11-03', '河口');\n"
			+ "MERGE INTO sender KEY(kh) VALUES ('100101', '豫C101'), ('100102', '豫C102'), ('101101', '豫C111');\n"
			// before the window; in it, twice the same report; another line; after the window
			+ "MERGE INTO host KEY(id) VALUES (1, '2024/05/01 07:50:00', '1-01', '100101', '1路'),"
			+ " (2, '2024/05/01 08:10:00', '1-02', '100101', '1路'), (3, '2024/05/01 08:10:00', '1-02', '100101', '1路'),"
			+ " (4, '2024/05/01 08:20:00', '1-03', '100102', '1路'), (5, '2024/05/01 08:30:00', '11-03', '101101', '11路'),"
			+ " (6, '2024/05/01 09:30:00', '1-03', '100102', '1路');\n";

	@Before
	public void setUp() throws Exception {
		TestUtil.useServerDb();
		// The script must load after the database switch so that it fills the server the DAO
		// reads.
		TestUtil.useServerScript("daotest", SCRIPT);
	}

	@After
	public void tearDown() {
		TestUtil.restoreData();
	}

	@Test
	public void refreshesFromServerThenReadsBackFromSqlite() {
		CommonDao dao = LocSession.commonDao;
		// The true flag fetches from the server; both ads rows come back.
		assertEquals(2, dao.getAD(true).size());
		assertEquals("5路", dao.getLineInfo("5路", true).xlh);
		// Rows 2, 3 and 4 are 1路 reports inside the window; rows 2 and 3 are the same report, so
		// two remain.
		assertEquals(2, dao.getHost("1路", ST, ED, true).size());

		// With IFEXISTS=TRUE, H2 refuses to create the in-memory database, so any server call now
		// fails.
		System.setProperty("lybus.db.url", "jdbc:h2:mem:gone;IFEXISTS=TRUE"); // the server is gone now
		assertEquals(Arrays.asList("ad/a.png|出行|公交|a.html|0|5", "ad/b.png|1路沿线|公交|b.html|1|3"), ads(dao.getAD(false)));
		assertEquals(Arrays.asList("ad/b.png|1路沿线|公交|b.html|1|3"), ads(dao.getLineAD(1, false)));
		DataBusline line = dao.getLineInfo("5路", false);
		assertEquals("5路|南站-北站|2元|06:30-20:00|空调车|北站-南站|2元",
				line.xlh + "|" + line.zm + "|" + line.bz + "|" + line.time + "|" + line.sm + "|" + line.zmf + "|" + line.bzf);
		// Newest first. 西站 and 中街 come from joining bs with the station table, and the plates from
		// joining kh with sender.
		assertEquals(Arrays.asList("2024/05/01 08:20:00 1-03 100102 西站 1路 豫C102",
				"2024/05/01 08:10:00 1-02 100101 中街 1路 豫C101"), hosts(dao.getHost("1路", ST, ED, false)));
		// The update reports false while the server cannot be reached.
		assertFalse(dao.updateData(2));
	}

	@Test
	public void hostRefreshKeepsTheWindowAndTheLine() {
		CommonDao dao = LocSession.commonDao;
		// Refreshing 11路 keeps only row 5: it is the one report of that line, and it lies inside
		// the window.
		assertEquals(Arrays.asList("2024/05/01 08:30:00 11-03 101101 河口 11路 豫C111"), hosts(dao.getHost("11路", ST, ED, true)));
		// without a window every report of the line, a repeated one once; 11路's rows stay
		assertEquals(Arrays.asList("2024/05/01 09:30:00 1-03 100102 西站 1路 豫C102",
				"2024/05/01 08:20:00 1-03 100102 西站 1路 豫C102", "2024/05/01 08:10:00 1-02 100101 中街 1路 豫C101",
				"2024/05/01 07:50:00 1-01 100101 东站 1路 豫C101"), hosts(dao.getHost("1路", "", "", true)));
		// After the windowless refresh stored all four 1路 rows, a windowed read still returns the
		// two inside the window.
		assertEquals(2, dao.getHost("1路", ST, ED, true).size());
		// The 1路 refreshes left 11路's stored row in place.
		assertEquals(1, dao.getHost("11路", ST, ED, false).size());
	}

	@Test
	public void startFinishTextForSeveralLines() {
		CommonDao dao = LocSession.commonDao;
		// Each pair is the first and last stop of the zm route, followed by the line name. For
		// example, 东站-桥头-河口-公园 gives 东站-公园;11路, and the pairs are joined by commas.
		assertEquals("东站-西站;1路,东站-公园;11路", dao.getLineStartFinish("1路,11路", true)); // each line once
		assertEquals("南站-北站;5路", dao.getLineStartFinish("5路", false));
		// An unknown line and a name containing a quote both give an empty string rather than an
		// error.
		assertEquals("", dao.getLineStartFinish("9路,1'路", false));
	}

	private static List<String> ads(List<DataBusAD> list) {
		// Flattens each ad into one text line so a whole list compares in one assertion.
		List<String> out = new ArrayList<String>();
		for (DataBusAD a : list) {
			out.add(a.imagePath + "|" + a.name + "|" + a.publisher + "|" + a.url + "|" + a.xianlu_id + "|" + a.showtime);
		}
		return out;
	}

	private static List<String> hosts(List<DataBusHost> list) {
		// Same for host reports, with the joined station name and plate included.
		List<String> out = new ArrayList<String>();
		for (DataBusHost h : list) {
			out.add(h.time + " " + h.bs + " " + h.kh + " " + h.stationName + " " + h.xlh + " " + h.cph);
		}
		return out;
	}
}
