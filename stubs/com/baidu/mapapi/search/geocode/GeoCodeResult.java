// Stand-in for the Baidu map SDK: com.baidu.mapapi.search.geocode.GeoCodeResult
// (answer of an address -> coordinate lookup; the app never asks one).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Empty here; the SDK's GeoCodeResult also gives the location found.
 */
public class GeoCodeResult extends SearchResult {
}
