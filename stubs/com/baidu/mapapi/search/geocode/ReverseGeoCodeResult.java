// Stand-in for the Baidu map SDK: com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
// (the address found for a point).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
	/**
	 * Only the address is kept; the SDK result also gives the location and nearby places.
	 */
	private final String address;

	ReverseGeoCodeResult(String address) {
		this.address = address;
		if (address == null) {
			error = ERRORNO.RESULT_NOT_FOUND;
		}
	}

	public String getAddress() {
		return address;
	}
}
