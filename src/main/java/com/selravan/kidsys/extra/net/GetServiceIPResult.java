/*
 * Response holder with a code, a description and a nested result holding an ip string and an
 * integer port.
 */
package com.selravan.kidsys.extra.net;

public class GetServiceIPResult {
	public int code;

	public String desc;

	public Result result;

	public static class Result {
		public String ip;
		public int port;
		
	}
}
