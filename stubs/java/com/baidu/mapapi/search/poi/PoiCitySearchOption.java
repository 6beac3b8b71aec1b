// Stand-in for the map-search SDK's in-city search options: city, keyword, page size (default 10).
package com.baidu.mapapi.search.poi;

public class PoiCitySearchOption {
	String city, keyword;
	int pageCapacity = 10;

	public PoiCitySearchOption city(String city) {
		this.city = city;
		return this;
	}

	public PoiCitySearchOption keyword(String keyword) {
		this.keyword = keyword;
		return this;
	}

	public PoiCitySearchOption pageCapacity(int pageCapacity) {
		this.pageCapacity = pageCapacity;
		return this;
	}
}
