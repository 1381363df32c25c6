/*
 * Builds the getfencinglist request, type 1010, sending only userkey and terminalid as quoted
 * pairs, with no userid or channel.
 */
package com.selravan.kidsys.extra.net;

public class FencingListParams extends Params {
	private String userkey, terminalid;

	public FencingListParams(String userkey, String terminalid) {
		super("getfencinglist");
		this.userkey = userkey;
		this.terminalid = terminalid;
	}
	@Override
	public int getType() {
		return 1010;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
			.append("\",\"").append("terminalid").append("\":\"").append(terminalid)
			.append("\"");
	}
}
