/*
 * Response holder: a code, a description, and a result with a state and a LocationResult.
 */
package com.selravan.kidsys.extra.net;

public class LocationActiveResult {
	public int code;

	public String desc;

	public Result result;

	public static class Result {
		public int state = -1;

		public LocationResult content;
	}
}
