/*
 * Builds the deleteterminal request, type 1007, from userkey, userid and terminalid, written as
 * quoted pairs in that order.
 */
package com.selravan.kidsys.extra.net;

public class DeleteTerminalParams extends Params {
	private String userkey, userid, terminalid;

	public DeleteTerminalParams(String userkey, String userid, String terminalid) {
		super("deleteterminal");
		this.userkey = userkey;
		this.userid =userid;
		this.terminalid = terminalid;
	}

	@Override
	public int getType() {
		return 1007;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
			.append("\",\"").append("userid").append("\":\"").append(userid)
			.append("\",\"").append("terminalid").append("\":\"").append(terminalid)
			.append("\"");
	}
}
