package com.selravan.kidsys.entity;

/** One alarm as JsonParser.parseAlarms fills it: address = alarmid, phone = time, level = ringid, status = isopen, count = week. */
public class TerminalStatus {
	private String address;
	private String phone;
	private int level;
	/**
	 * isopen is stored as an int flag and stays 0 until set.
	 */
	private int status;
	/**
	 * week is held as one int, and its encoding is not checked here.
	 */
	private int count;
	/**
	 * Unlike the fields above, title is public and is read and written directly.
	 */
	public String title;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
