/*
 * Mutable holder of four strings and two ints; each setter stores its argument without checks.
 */
package com.selravan.kidsys.entity;

/** A watch detail record; JsonParser.parseFencings reuses it for fence data. */
public class TerminalDetail {
	private String imei;
	private String title;
	private String phone;
	private String remark;
	/**
	 * battery and satellites are plain ints with no range limits, and they read 0 when never set.
	 */
	private int battery;
	private int satellites;

	public void setImei(String imei) { this.imei = imei; }
	public void setTitle(String title) { this.title = title; }
	public void setPhone(String phone) { this.phone = phone; }
	public void setRemark(String remark) { this.remark = remark; }
	public void setBattery(int battery) { this.battery = battery; }
	public void setSatellites(int satellites) { this.satellites = satellites; }
}
