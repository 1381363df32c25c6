/*
 * Log record holder: an integer status plus string id, terminal, phone, time and imei.
 */
package com.selravan.kidsys.extra.net;

public class GetOwnerLogResult {

	public int status;

	public String logid;
	public String terminalid;
	public String phone;
	public String time;
	public String imei;

}
