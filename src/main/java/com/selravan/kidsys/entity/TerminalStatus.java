/*
 * Holds one alarm. The five private fields go through getter and setter pairs that only read and
 * write them, while title is a public field set directly.
 */
package com.selravan.kidsys.entity;

/** One alarm as JsonParser.parseAlarms fills it. */
public class TerminalStatus {
	private String alarmId;
	private String time;
	private int ringId;
	private int isOpen;
	private int week;
	public String title;

	public String getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getRingId() {
		return ringId;
	}

	public void setRingId(int ringId) {
		this.ringId = ringId;
	}

	public int getIsOpen() {
		return isOpen;
	}

	/**
	 * isOpen and week are ints stored as given, with no range put on them.
	 */
	public void setIsOpen(int isOpen) {
		this.isOpen = isOpen;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}
}
