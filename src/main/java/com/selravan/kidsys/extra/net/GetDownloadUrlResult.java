/*
 * Response holder with a code, a description and a nested result carrying a url.
 */
package com.selravan.kidsys.extra.net;

public class GetDownloadUrlResult {
	public int code;

	public String desc;

	public Result result;


	public static class Result {
		public String url;
	}
}
