/*
 * Builds the deletedetachnotice request, type 1076, writing userkey, userid, terminalid and
 * detachnoticeid as quoted pairs in that order, with no channel value.
 */
package com.selravan.kidsys.extra.net;

public class DeleteDetachNoticeParams extends Params {
	private String userkey, userid, terminalid, detachnoticeid;

	public DeleteDetachNoticeParams(String userkey, String userid, String terminalid, String detachnoticeid) {
		super("deletedetachnotice");
		this.userkey = userkey;
		this.userid = userid;
		this.terminalid = terminalid;
		this.detachnoticeid = detachnoticeid;
	}

	@Override
	public int getType() {
		return 1076;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
			.append("\",\"").append("userid").append("\":\"").append(userid)
			.append("\",\"").append("terminalid").append("\":\"").append(terminalid)
			.append("\",\"").append("detachnoticeid").append("\":\"").append(detachnoticeid)
			.append("\"");
	}
}
