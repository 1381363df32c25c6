package com.selravan.kidsys.entity;

/**
 * One place found by the place search: name, address and position in degrees.
 */
public class LocationPoint {
	public String name;
	public String address;
	/**
	 * These are plain degrees held as doubles, stored exactly as passed in.
	 */
	public double latitude;
	public double longitude;

	public LocationPoint(String name, String address, double latitude, double longitude) {
		this.name = name;
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
