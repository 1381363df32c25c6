/*
 * Builds the terminallist request, type 1083, writing userkey, channel and userid as quoted pairs;
 * the channel value comes from the inherited accountSystem.
 */
package com.selravan.kidsys.extra.net;

public class EmailTerminalListParams  extends Params {
	private String userkey,userid;

	public EmailTerminalListParams(String userkey, String userid) {
		super("terminallist");
		this.userkey = userkey;
		this.userid = userid;
	}

	@Override
	public int getType() {
		return 1083;
	}

	@Override
	protected void serialize() {
		builder .append("\"").append("userkey").append("\":\"").append(userkey)
		.append("\",\"").append("channel").append("\":\"").append(accountSystem)
		.append("\",\"").append("userid").append("\":\"").append(userid)
		.append("\"");
	}

}
