/*
 * Plain public-field holder: code, desc and a nested Result with terminal ids, confirmstate,
 * isOwner and ownerphone.
 */
package com.selravan.kidsys.extra.net;

public class AddTerminalResult {
	public Result result;
	public int code;
	public String desc;
	
	public static class Result {
		public String terminalid, userterminalid;
		public int confirmstate, isOwner;
		public String ownerphone;
	}
}
