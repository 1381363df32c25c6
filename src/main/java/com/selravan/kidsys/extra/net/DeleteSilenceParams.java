/*
 * Builds the deletesilence request, type 1028: serialize writes the four constructor strings as
 * quoted key-value pairs in constructor order, with no channel value.
 */
package com.selravan.kidsys.extra.net;

public class DeleteSilenceParams extends Params {
	private String userkey, userid, terminalid, silenceid;

	public DeleteSilenceParams(String userkey, String userid, String terminalid, String silenceid) {
		super("deletesilence");
		this.userkey = userkey;
		this.userid = userid;
		this.terminalid = terminalid;
		this.silenceid = silenceid;
	}

	@Override
	public int getType() {
		return 1028;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
			.append("\",\"").append("userid").append("\":\"").append(userid)
			.append("\",\"").append("terminalid").append("\":\"").append(terminalid)
			.append("\",\"").append("silenceid").append("\":\"").append(silenceid)
			.append("\"");
	}
}
