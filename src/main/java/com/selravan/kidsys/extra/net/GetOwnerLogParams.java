/*
 * Builds the getownerlog request; the three constructor strings become the quoted pairs userkey,
 * userid and terminalid in the inherited builder, and getType reports 1043.
 */
package com.selravan.kidsys.extra.net;

public class GetOwnerLogParams extends Params {

	private String userkey;
	private String userid;
	private String terminalid;

	public GetOwnerLogParams(String userkey, String userid, String terminalid) {
		super("getownerlog");
		this.userkey = userkey;
		this.userid = userid;
		this.terminalid = terminalid;
	}

	@Override
	public int getType() {
		return 1043;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
				.append("\",\"").append("userid").append("\":\"")
				.append(userid).append("\",\"").append("terminalid")
				.append("\":\"").append(terminalid).append("\"");
	}

}
