// Stand-in for the map-search SDK's result base: the error code every search result carries.
package com.baidu.mapapi.search.core;

public class SearchResult {
	public enum ERRORNO { NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_ROURE_ADDR }

	/**
	 * Only three codes exist here; the SDK's enum also has codes such as NETWORK_ERROR.
	 */
	public ERRORNO error;

	protected SearchResult(boolean found) {
		error = found ? ERRORNO.NO_ERROR : ERRORNO.RESULT_NOT_FOUND;
	}
}
