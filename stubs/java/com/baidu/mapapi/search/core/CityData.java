// Stand-in for the map-search SDK's servers: reads the city data file (JSON named by the system property
// baidu.data, default stubs/city.json) with its stations, lines (one riding direction per uid) and places,
// and hands results to the main thread later, as the SDK's callbacks arrive.
package com.baidu.mapapi.search.core;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CityData {
	public static class Line {
		public String uid, name;
		public final List<PoiInfo> stops = new ArrayList<>();

		public int indexOf(String station) {
			for (int i = 0; i < stops.size(); i++) {
				if (stops.get(i).name.equals(station)) return i;
			}
			return -1;
		}

		/** The line as a search hit: "1路(first stop-last stop)", its stops as address, placed at its first stop. */
		public PoiInfo poi() {
			StringBuilder sb = new StringBuilder();
			for (PoiInfo s : stops) sb.append(sb.length() > 0 ? ";" : "").append(s.name);
			return new PoiInfo(PoiInfo.POITYPE.BUS_LINE, uid, name + "(" + stops.get(0).name + "-"
					+ stops.get(stops.size() - 1).name + ")", sb.toString(), stops.get(0).location);
		}
	}

	public String city;
	public final Map<String, PoiInfo> stations = new LinkedHashMap<>();
	public final List<Line> lines = new ArrayList<>();
	public final List<PoiInfo> places = new ArrayList<>();

	public static CityData load() {
		String file = System.getProperty("baidu.data", "stubs/city.json");
		try {
			JSONObject o = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			CityData d = new CityData();
			d.city = o.optString("city", null);
			JSONArray a = o.getJSONArray("stations");
			for (int i = 0; i < a.length(); i++) {
				JSONObject s = a.getJSONObject(i);
				d.stations.put(s.getString("name"), new PoiInfo(PoiInfo.POITYPE.BUS_STATION, "station" + i,
						s.getString("name"), "", new LatLng(s.getDouble("lat"), s.getDouble("lng"))));
			}
			a = o.getJSONArray("lines");
			for (int i = 0; i < a.length(); i++) {
				JSONObject l = a.getJSONObject(i);
				Line line = new Line();
				line.uid = l.getString("uid");
				line.name = l.getString("name");
				JSONArray stops = l.getJSONArray("stations");
				for (int j = 0; j < stops.length(); j++) {
					PoiInfo s = d.stations.get(stops.getString(j));
					if (s == null) throw new IllegalStateException("unknown station " + stops.getString(j));
					// A station's address lists the lines stopping there, as "1路;5路".
					if (!(";" + s.address + ";").contains(";" + line.name + ";")) {
						s.address += (s.address.isEmpty() ? "" : ";") + line.name;
					}
					line.stops.add(s);
				}
				d.lines.add(line);
			}
			a = o.optJSONArray("places");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject p = a.getJSONObject(i);
				d.places.add(new PoiInfo(PoiInfo.POITYPE.POINT, "place" + i, p.getString("name"),
						p.getString("address"), new LatLng(p.getDouble("lat"), p.getDouble("lng"))));
			}
			return d;
		} catch (Exception e) {
			// A missing or malformed file makes the search call itself throw, where the SDK
			// reports failures through the error code of the result it delivers.
			throw new IllegalStateException("city data " + file + ": " + e, e);
		}
	}

	/** True when the asked city is this file's city (either name may carry a suffix such as 市). */
	public boolean inCity(String asked) {
		return asked == null || city == null || asked.contains(city) || city.contains(asked);
	}

	public Line line(String uid) {
		for (Line l : lines) {
			if (l.uid.equals(uid)) return l;
		}
		return null;
	}

	/** Runs the callback later on the main thread, whichever thread asked. */
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
