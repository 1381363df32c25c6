/*
 * Response holder with version, url, time, size and content, all as strings.
 */
package com.selravan.kidsys.extra.net;

public class GetNewAppResult {
	public String ver;
	public String url;
	public String time;
	public String size;
	public String content;

}
