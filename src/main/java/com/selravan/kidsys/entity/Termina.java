/*
 * Mutable record of one watch, filled by calling its setters one by one. Each setter stores its
 * value as given, without checks, and any field left unset keeps null or 0.
 */
package com.selravan.kidsys.entity;

/** A watch as JsonParser reads it (terminal list, watch info, location, profile). */
public class Termina {
	private int isowner;
	private String terminalid;
	private String userterminalid;
	private String terminalname;
	private String mobile;
	private String iconpath;
	private String imei;
	private String qrcode;
	/**
	 * datetime, birthday and expire are kept as raw strings; no date parsing or format check
	 * happens here.
	 */
	private String datetime;
	private String birthday;
	private String grade;
	private String name;
	private String relation;
	private String expire;
	/**
	 * The two coordinates are held as int, so any fractional part is lost unless the caller scales
	 * the value before calling the setter; nothing here converts it.
	 */
	private int baidulat;
	private int baidulng;
	private int satelliteCount;
	private int battery;
	private int postiontype;

	/**
	 * Setters only assign, so a caller that reuses one instance for several records must overwrite
	 * every field itself, or values from the earlier record stay.
	 */
	public void setIsowner(int isowner) { this.isowner = isowner; }
	public void setTerminalid(String terminalid) { this.terminalid = terminalid; }
	public void setUserterminalid(String userterminalid) { this.userterminalid = userterminalid; }
	public void setTerminalname(String terminalname) { this.terminalname = terminalname; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public void setIconpath(String iconpath) { this.iconpath = iconpath; }
	public void setImei(String imei) { this.imei = imei; }
	public void setQrcode(String qrcode) { this.qrcode = qrcode; }
	public void setDatetime(String datetime) { this.datetime = datetime; }
	public void setBirthday(String birthday) { this.birthday = birthday; }
	public void setGrade(String grade) { this.grade = grade; }
	public void setName(String name) { this.name = name; }
	public void setRelation(String relation) { this.relation = relation; }
	public void setExpire(String expire) { this.expire = expire; }
	public void setBaidulat(int baidulat) { this.baidulat = baidulat; }
	public void setBaidulng(int baidulng) { this.baidulng = baidulng; }
	public void setSatelliteCount(int satelliteCount) { this.satelliteCount = satelliteCount; }
	public void setBattery(int battery) { this.battery = battery; }
	public void setPostiontype(int postiontype) { this.postiontype = postiontype; }
}
