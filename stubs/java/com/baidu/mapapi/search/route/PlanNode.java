// Stand-in for the map-search SDK's route end point, given by coordinates or by a name in the city data file.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityData;
import com.baidu.mapapi.search.core.PoiInfo;

public class PlanNode {
	final LatLng location;

	private PlanNode(LatLng location) {
		this.location = location;
	}

	public static PlanNode withLocation(LatLng location) {
		return new PlanNode(location);
	}

	/** The station or place of the city so named; a name the city data does not hold has no location. */
	public static PlanNode withCityNameAndPlaceName(String city, String name) {
		CityData d = CityData.load();
		PoiInfo found = d.inCity(city) ? d.stations.get(name) : null;
		for (PoiInfo p : d.places) {
			if (found == null && d.inCity(city) && p.name.equals(name)) found = p;
		}
		return new PlanNode(found == null ? null : found.location);
	}
}
