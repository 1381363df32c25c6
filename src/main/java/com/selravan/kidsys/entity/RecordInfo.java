package com.selravan.kidsys.entity;

/**
 * One family member row: priority 1 owner, 2 watcher, 3 white-list number, 4 friend; title the
 * shown relation, subtitle the raw relation, summary the phone number, remark the contact name,
 * detail the server id of the entry, tag the member's user name.
 */
public class RecordInfo {
	/**
	 * Only 1 to 4 carry meaning, and a new row starts at 0.
	 */
	public int priority;
	public String title;
	public String subtitle;
	public String summary;
	public String detail;
	public String remark;
	public String tag;
}
