/*
 * Holds one fence entry as public fields: identifiers, text, centre coordinates, radius, size, map
 * type and flags, with no behavior of its own.
 */
package com.selravan.kidsys.extra.net;

public class FencingListResult {

	public String fencingname;
	public String fencingid;
	public String fencingdesc;
	public String address;

	public int notice;

	public int fencingtype;
	public double centerLng;

	public double centerLat;
	public int radius;

	public int width;
	public int height;
	public int maptype;

	public String relationId;
	public boolean semiFinished;

}
