/*
 * Builds the getbill request; serialize appends userkey, userid and terminalid in that order as
 * quoted string pairs to the inherited builder, e.g. "userkey":"k","userid":"u","terminalid":"t".
 */
package com.selravan.kidsys.extra.net;

public class GetBillcmdingParams extends Params {

	private String userkey;
	private String userid;
	private String terminalid;

	public GetBillcmdingParams(String userkey, String userid, String terminalid) {
		super("getbill");
		this.userkey = userkey;
		this.userid = userid;
		this.terminalid = terminalid;
	}

	@Override
	public int getType() {
		return 1078;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
				.append("\",\"").append("userid").append("\":\"")
				.append(userid).append("\",\"").append("terminalid")
				.append("\":\"").append(terminalid).append("\"");
	}
}
